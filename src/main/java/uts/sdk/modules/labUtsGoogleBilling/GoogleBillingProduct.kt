/*
 * Describes one purchasable item as a UTS object: product ID and type are marked non-null for
 * JSON, while base plan, offer token, price and billing-period details are optional.
 */
package uts.sdk.modules.labUtsGoogleBilling

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GoogleBillingProduct (
    @JsonNotNull
    public var productId: String,
    @JsonNotNull
    public var productType: String,
    public var basePlanId: String? = null,
    public var offerToken: String? = null,
    public var formattedPrice: String? = null,
    public var priceAmountMicros: Number? = null,
    public var priceCurrencyCode: String? = null,
    public var billingPeriod: String? = null,
) : UTSObject()
