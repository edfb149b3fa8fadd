/*
 * Outcome of a pick: a file on success, cancelled on cancel, or error with detail.
 */
package uts.sdk.modules.labUtsVideoPicker

import io.dcloud.uts.UTSObject

open class PickVideoResult(
    var file: PickedVideoFile? = null,
    var cancelled: Boolean? = null,
    var error: String? = null,
    var detail: String? = null
) : UTSObject()
