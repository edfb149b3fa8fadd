package uts.sdk.modules.labUtsVideoCover

import io.dcloud.uts.UTSObject

/**
 * Success sets deletedCount and totalSize, the bytes of the deleted files; failure sets error only.
 */
open class ClearCacheResult (
    var deletedCount: Number? = null,
    var totalSize: Number? = null,
    var error: String? = null,
) : UTSObject()
