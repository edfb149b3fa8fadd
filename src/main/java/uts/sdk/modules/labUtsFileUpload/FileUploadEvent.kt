/*
 * Describes one upload's state: progress sets loaded and total, success sets done, failure sets
 * error, plus statusCode for non-2xx.
 */
package uts.sdk.modules.labUtsFileUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class FileUploadEvent (
    @JsonNotNull open var id: String,
    open var loaded: Number? = null,
    open var total: Number? = null,
    open var done: Boolean? = null,
    open var error: String? = null,
    open var statusCode: Number? = null,
) : UTSObject()
