package uts.sdk.modules.labUtsVideoPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PickedVideoFile(
    @field:JsonNotNull
    var path: String,
    @field:JsonNotNull
    var name: String,
    @field:JsonNotNull
    var size: Number,
    @field:JsonNotNull
    var mimeType: String,
    @field:JsonNotNull
    var duration: Number
) : UTSObject()
