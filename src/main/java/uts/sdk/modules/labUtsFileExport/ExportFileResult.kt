/*
 * Holds the outcome reported to export and share callbacks: saved, cancelled or an error message.
 */
package uts.sdk.modules.labUtsFileExport

import io.dcloud.uts.UTSObject

open class ExportFileResult(
  var saved : Boolean? = null,
  var cancelled : Boolean? = null,
  var error : String? = null,
) : UTSObject()
