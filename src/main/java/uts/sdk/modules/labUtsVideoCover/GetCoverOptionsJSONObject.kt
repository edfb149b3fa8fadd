/*
 * JSON-object form of the getCover options, which getCoverByJs copies field by field into
 * GetCoverOptions.
 */
package uts.sdk.modules.labUtsVideoCover

import io.dcloud.uts.UTSJSONObject

open class GetCoverOptionsJSONObject : UTSJSONObject() {
    var time: Number? = null
    var quality: Number? = null
    var saveDir: String? = null
}
