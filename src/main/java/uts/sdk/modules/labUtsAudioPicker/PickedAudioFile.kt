package uts.sdk.modules.labUtsAudioPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Picked or recorded audio. On Android the path points to an app-local cache copy
 * or to the recording file.
 */
open class PickedAudioFile(
  @JsonNotNull()
  var path: String,
  @JsonNotNull()
  var name: String,
  @JsonNotNull()
  var size: Number,
  @JsonNotNull()
  var mimeType: String,
  @JsonNotNull()
  var duration: Number
) : UTSObject()
