/*
 * One cached image copy: its file URI path, byte size and MIME type.
 */
package uts.sdk.modules.labUtsPhotoPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PickedImageFile(
  @JsonNotNull
  var path: String,
  @JsonNotNull
  var size: Number,
  @JsonNotNull
  var mimeType: String
): UTSObject()
