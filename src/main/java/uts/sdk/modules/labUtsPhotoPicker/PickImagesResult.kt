/*
 * Result given to pick callbacks: paths and file entries on success, error text and code
 * otherwise.
 */
package uts.sdk.modules.labUtsPhotoPicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PickImagesResult(
  var tempFilePaths: UTSArray<String>? = null,
  var tempFiles: UTSArray<PickedImageFile>? = null,
  var error: String? = null,
  var code: Number? = null
): UTSObject()
