/*
 * Describes one purchase as a UTS object; token, product ID, product type and a numeric purchase
 * state are mandatory, and the acknowledged and auto-renewing flags default to false.
 */
package uts.sdk.modules.labUtsGoogleBilling

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GoogleBillingPurchase (
    @JsonNotNull
    public var purchaseToken: String,
    @JsonNotNull
    public var productId: String,
    @JsonNotNull
    public var productType: String,
    @JsonNotNull
    public var purchaseState: Number,
    @JsonNotNull
    public var acknowledged: Boolean = false,
    @JsonNotNull
    public var autoRenewing: Boolean = false,
) : UTSObject()
