package uts.sdk.modules.labUtsVideoCover

import io.dcloud.uts.UTSObject

/**
 * Success sets path, a file:// uri of the JPEG cover; failure sets error only.
 */
open class GetCoverResult (
    var path: String? = null,
    var error: String? = null,
) : UTSObject()
