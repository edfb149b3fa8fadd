/*
 * Options that getCover reads: the frame time in seconds, the JPEG quality and the output
 * directory.
 */
package uts.sdk.modules.labUtsVideoCover

import io.dcloud.uts.UTSObject

open class GetCoverOptions (
    var time: Number? = null,
    var quality: Number? = null,
    var saveDir: String? = null,
) : UTSObject()
