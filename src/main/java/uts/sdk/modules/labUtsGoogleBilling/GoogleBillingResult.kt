/*
 * Bundles the outcome of a billing call: an ok flag, numeric code and message, plus an optional
 * product list, purchase list or single purchase, all nullable.
 */
package uts.sdk.modules.labUtsGoogleBilling

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class GoogleBillingResult (
    public var ok: Boolean? = null,
    public var code: Number? = null,
    public var message: String? = null,
    public var products: UTSArray<GoogleBillingProduct>? = null,
    public var purchases: UTSArray<GoogleBillingPurchase>? = null,
    public var purchase: GoogleBillingPurchase? = null,
) : UTSObject()
