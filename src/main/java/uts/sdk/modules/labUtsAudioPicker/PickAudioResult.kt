/*
 * Result object: holds the chosen file, the cancelled flag or an error message.
 */
package uts.sdk.modules.labUtsAudioPicker

import io.dcloud.uts.UTSObject

open class PickAudioResult(
  var file: PickedAudioFile? = null,
  var cancelled: Boolean? = null,
  var error: String? = null
) : UTSObject()
