/*
 * Tests the Google Play billing module. With no Play Store under Robolectric, every job answers
 * code 3, billing unavailable, after a looper run. The helpers that turn library objects into page
 * values, that collect purchases and that build messages are called directly on objects built from
 * JSON. The package-level state, client, ready and productDetailsById, is set or read directly,
 * and the test that sets ready resets it in a finally.
 */
package uts.sdk.modules.labUtsGoogleBilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.selmevan.app.PageCallback
import com.selmevan.app.startHost
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleBillingTest {
    private val host = startHost()

    /**
     * ProductDetails has no public constructor from JSON, so the declared one is made accessible
     * and called.
     */
    private fun details(json: String): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)

    /**
     * A purchase with acknowledged true and autoRenewing false; the product ids list is given per
     * call.
     */
    private fun purchase(products: String) = Purchase(
        """{"orderId":"GPA.1","packageName":"com.selmevan.app","productIds":$products,"purchaseTime":1,""" +
            """"purchaseState":0,"purchaseToken":"token-1","acknowledged":true,"autoRenewing":false}""", "signature")

    private fun billingResult(code: Int, message: String) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    /**
     * Compares only ok, code and message.
     */
    private fun GoogleBillingResult.summary() = Triple(ok, code, message)

    @Test
    fun everyJobAnswersBillingUnavailableWhereThereIsNoPlayStore() {
        // 3 is the library's BILLING_UNAVAILABLE response code.
        val unavailable = Triple(false, 3, "Billing service unavailable on device.")
        val jobs = listOf<(PageCallback) -> Unit>(
            { initializeByJs(it) },
            { queryProductsByJs("subs", _uA("premium"), it) },
            { launchPurchaseByJs("premium", "subs", "offer", "account", "", "", it) },
            { queryOwnedPurchasesByJs("inapp", it) })
        for (job in jobs) {
            val page = PageCallback()
            job(page)
            // Each answer needs the looper, so it is awaited rather than read at once.
            assertEquals(unavailable, (page.await() as GoogleBillingResult).summary())
        }
    }

    @Test
    fun productValuesGiveAnEntryPerSubscriptionOfferOrTheOneTimeOffer() {
        // Two pricing phases; the test expects the values of the first, 1,990,000 micros per P1M,
        // and none from the second.
        val phase = """"pricingPhases":[{"priceAmountMicros":1990000,"priceCurrencyCode":"USD","formattedPrice":"${'$'}1.99",""" +
            """"billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0},{"priceAmountMicros":5,"priceCurrencyCode":"USD",""" +
            """"formattedPrice":"x","billingPeriod":"P1Y","recurrenceMode":1,"billingCycleCount":0}]"""
        val subscription = details("""{"productId":"premium","type":"subs","title":"P","name":"P","description":"",""" +
            """"subscriptionOfferDetails":[{"basePlanId":"monthly","offerIdToken":"t1","offerTags":[],$phase},""" +
            """{"basePlanId":"yearly","offerIdToken":"t2","offerTags":[],$phase}]}""")
        val offers = productValues(subscription, "subs")
        // One entry per subscription offer, in order, with its base plan and offer token.
        assertEquals(listOf("monthly" to "t1", "yearly" to "t2"), offers.map { it.basePlanId to it.offerToken })
        assertEquals(listOf(1990000L, "USD", "${'$'}1.99", "P1M"), offers[1].run { listOf(priceAmountMicros!!.toLong(), priceCurrencyCode, formattedPrice, billingPeriod) })

        val coins = details("""{"productId":"coins","type":"inapp","title":"C","name":"C","description":"",""" +
            """"oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"EUR","formattedPrice":"0,99 €"}}""")
        val single = productValues(coins, "inapp").single()
        // A one-time offer gives a single entry with no billing period.
        assertEquals(listOf("coins", 990000L, "EUR", null), single.run { listOf(productId, priceAmountMicros!!.toLong(), priceCurrencyCode, billingPeriod) })
        // Turning details into values also records them by product id for a later purchase.
        assertEquals(coins, productDetailsById.get("coins"))
    }

    @Test
    fun collectPurchasesKeepsTheFirstProductId() {
        // The first purchase lists two products and the second none, which must give an empty id
        // rather than fail.
        val purchases = collectPurchases(listOf(purchase("""["gold","silver"]"""), purchase("[]")), "inapp")
        assertEquals(listOf("gold", ""), purchases.map { it.productId })
        assertEquals(listOf("token-1", "inapp", 1, true, false), purchases[0].run {
            // The product type comes from the argument; the test expects state 1 for this JSON.
            listOf(purchaseToken, productType, purchaseState, acknowledged, autoRenewing) })
    }

    @Test
    fun purchaseUpdatesReachTheRegisteredCallback() {
        val page = PageCallback()
        onPurchaseUpdatedByJs(page)
        // The updates are handled before the call returns, so all three answers are read without a
        // looper run.
        notifyPurchaseUpdate(billingResult(BillingClient.BillingResponseCode.OK, ""), listOf(purchase("""["gold"]""")))
        notifyPurchaseUpdate(billingResult(BillingClient.BillingResponseCode.OK, ""), null)
        notifyPurchaseUpdate(billingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Owned."), null)
        val (bought, none, failed) = page.results.map { it as GoogleBillingResult }
        assertEquals(listOf("gold"), bought.purchases!!.map { it.productId })
        // An update's purchase is reported as a subscription.
        assertEquals("subs", bought.purchase!!.productType)
        // An OK result with no purchases list still counts as ok, with no code and a fixed
        // message.
        assertEquals(Triple(true, null, "Google Play returned no purchases."), none.summary())
        // 7 is ITEM_ALREADY_OWNED, passed on with its debug message.
        assertEquals(Triple(false, 7, "Owned."), failed.summary())
    }

    @Test
    fun resultMessageNamesACancelAndFallsBackOnAnEmptyDebugMessage() {
        // Code 1, USER_CANCELED, gets its own text whatever the debug message says.
        assertEquals("Purchase cancelled.", resultMessage(billingResult(1, "ignored")))
        // Code 6, ERROR, with an empty debug message falls back to the generic text.
        assertEquals("Google Play Billing request failed.", resultMessage(billingResult(6, "")))
    }

    @Test
    fun launchPurchaseOfAProductNeverQueriedGivesMinusTwo() {
        // A client built for the host with pending one-time purchases enabled, plus ready forced
        // true, lets the call get past the unavailable check without a connection.
        client = BillingClient.newBuilder(host).setListener { _, _ -> }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
        ready = true
        try {
            val page = PageCallback()
            launchPurchaseByJs("never-queried", "inapp", "", "", "", "", page)
            // The id is not among the queried details, so the answer is -2, given before the call
            // returns.
            assertEquals(Triple(false, -2, "Google Play product has not been queried."), (page.results.single() as GoogleBillingResult).summary())
        } finally {
            // Resets ready so later tests again see billing as not ready.
            ready = false
        }
    }
}
