/*
 * Connects a JS-facing UTS layer to Google Play Billing through one shared BillingClient. The
 * client is built lazily and then connected. While the connection is pending, callers wait in a
 * queue that notifyWaiters drains. Once ready, callers query product details, launch a purchase
 * flow or list owned purchases, and each outcome is turned into a GoogleBillingResult. Purchase
 * results from a launched flow come back through the builder's listener to the single callback
 * that onPurchaseUpdated registers. queryProducts must run for a product before launchPurchase,
 * because the launch reads that product's details from a cache that only productValues fills.
 */
package uts.sdk.modules.labUtsGoogleBilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.compareTo
import io.dcloud.uts.toLowerCase

import java.util.ArrayList

/**
 * The shared client is built once, by the first ensureClient call that finds an activity, and is
 * reused after that.
 */
var client: BillingClient? = null
/**
 * Becomes true just before startConnection is called. While it is true, later ensureClient calls
 * only queue their callback.
 */
var connecting: Boolean = false
/**
 * Only one listener is kept, and each onPurchaseUpdated call replaces the previous one. While it
 * is null, notifyPurchaseUpdate drops updates.
 */
var purchaseUpdatedCallback: ((result: GoogleBillingResult) -> Unit)? = null
/**
 * Only when this is true and a client exists does ensureClient answer at once without queueing.
 */
var ready: Boolean = false
/**
 * Callbacks waiting for the outcome of the connection attempt. notifyWaiters empties this queue.
 */
var pendingReady: UTSArray<(result: GoogleBillingResult) -> Unit> = UTSArray()
/**
 * Keyed by product id and filled by productValues during queryProducts. A later query for the same
 * id overwrites the entry.
 */
var productDetailsById: Map<String, ProductDetails> = Map()
val INDEX_ZERO: Int = 0

fun okResult(): GoogleBillingResult {
	return GoogleBillingResult(ok = true)
}

/**
 * Only ok equal to true counts as ready. A false or missing ok sends the caller's own callback the
 * result unchanged.
 */
fun isBillingReady(result: GoogleBillingResult): Boolean {
	return result.ok == true
}

fun errorResult(code: Number, message: String): GoogleBillingResult {
	return GoogleBillingResult(ok = false, code = code, message = message)
}

/**
 * Converts the Int response code to a UTSNumber so the JS side receives a number.
 */
fun resultCode(value: BillingResult): Number {
	return UTSNumber.from(value.responseCode)
}

fun resultMessage(value: BillingResult): String {
	// A user cancellation gets a fixed message instead of the debug message.
	if (value.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
		return "Purchase cancelled."
	}
	// A null debug message is treated as empty, so it falls through to the generic failure text.
	val message = value.debugMessage ?: ""
	if (message.length > 0) {
		return message
	}
	return "Google Play Billing request failed."
}

fun fail(callback: (result: GoogleBillingResult) -> Unit, value: BillingResult) {
	callback(errorResult(resultCode(value), resultMessage(value)))
}

fun notifyWaiters(result: GoogleBillingResult) {
	// Swap in a fresh queue before invoking, so callbacks may enqueue again.
	val waiters = pendingReady
	pendingReady = UTSArray()
	// The loop walks the old snapshot, so a callback queued during the loop waits in the new queue
	// rather than running now.
	for (i in 0 until waiters.length.toInt()) {
		waiters[i](result)
	}
}

/**
 * Only the first product id of a multi-product purchase is reported. An empty list gives an empty
 * string.
 */
fun firstProductId(purchase: Purchase): String {
	val products = purchase.products
	if (products.size == 0) {
		return ""
	}
	return products[INDEX_ZERO] ?: ""
}

fun purchaseValue(purchase: Purchase, productType: String): GoogleBillingPurchase {
	return GoogleBillingPurchase(
		purchaseToken = purchase.purchaseToken,
		productId = firstProductId(purchase),
		productType = productType,
		purchaseState = UTSNumber.from(purchase.purchaseState),
		acknowledged = purchase.isAcknowledged,
		autoRenewing = purchase.isAutoRenewing
	)
}

fun collectPurchases(purchases: List<Purchase>, productType: String): UTSArray<GoogleBillingPurchase> {
	val output: UTSArray<GoogleBillingPurchase> = UTSArray()
	purchases.forEach(fun(purchase: Purchase) {
		if (purchase != null) {
			output.push(purchaseValue(purchase, productType))
		}
	})
	return output
}

/**
 * Non-OK codes go through fail, so a user cancellation reaches the callback as ok false with the
 * message "Purchase cancelled.". An OK code with no purchases still counts as success, with a note
 * instead of a list.
 */
fun notifyPurchaseUpdate(result: BillingResult, purchases: List<Purchase>?) {
	val callback = purchaseUpdatedCallback
	if (callback == null) {
		return
	}
	if (result.responseCode != BillingClient.BillingResponseCode.OK) {
		fail(callback, result)
		return
	}
	if (purchases == null || purchases.size == 0) {
		callback(GoogleBillingResult(
			ok = true,
			message = "Google Play returned no purchases."
		))
		return
	}
	// Every purchase on this path is labelled "subs", whatever type was bought.
	val normalized = collectPurchases(purchases, "subs")
	val output = GoogleBillingResult(ok = true, purchases = normalized)
	// The purchase field mirrors the first normalized entry. For example, with two purchases,
	// purchase equals purchases[0].
	if (normalized.length.compareTo(0) > 0) {
		output.purchase = normalized[INDEX_ZERO]
	}
	callback(output)
}

/**
 * The first call with no client builds one and starts connecting. Calls made while connecting only
 * queue. Once ready, the callback runs synchronously.
 */
fun ensureClient(callback: (result: GoogleBillingResult) -> Unit) {
	if (client != null && ready) {
		callback(okResult())
		return
	}
	// Queue the caller until the pending connection attempt reports back.
	pendingReady.push(callback)
	if (connecting) {
		return
	}
	if (client == null) {
		val activity = UTSAndroid.getUniActivity()
		if (activity == null) {
			// notifyWaiters fails every queued caller here, not just this one, since all of them
			// were waiting on this attempt.
			notifyWaiters(errorResult(-1, "Android activity is unavailable."))
			return
		}
		client = BillingClient.newBuilder(activity)
			.setListener { result: BillingResult, purchases: List<Purchase>? ->
				notifyPurchaseUpdate(result, purchases)
			}
			.enableAutoServiceReconnection()
			.enablePendingPurchases(
				PendingPurchasesParams.newBuilder()
					.enableOneTimeProducts()
					.build()
			)
			.build()
	}
	// Copying the mutable top-level var into a local allows the null check to smart-cast it.
	val currentClient = client
	if (currentClient == null) {
		notifyWaiters(errorResult(-1, "Google Play Billing client is unavailable."))
		return
	}
	// The flag is set before startConnection so that any ensureClient call made meanwhile only
	// queues.
	connecting = true
	currentClient.startConnection(GoogleBillingStateListener())
}

/**
 * Each subscription offer becomes its own entry. For example, a product with three offers gives
 * three entries with the same productId and different offerToken values. A product with no
 * subscription offers gives at most one one-time entry. The details are cached even when no entry
 * is produced.
 */
fun productValues(details: ProductDetails, productType: String): UTSArray<GoogleBillingProduct> {
	val output: UTSArray<GoogleBillingProduct> = UTSArray()
	val subscriptionOffers = details.subscriptionOfferDetails
	if (subscriptionOffers != null && subscriptionOffers.size > 0) {
		subscriptionOffers.forEach(fun(offer: ProductDetails.SubscriptionOfferDetails) {
			if (offer != null) {
				val product = GoogleBillingProduct(
					productId = details.productId,
					productType = productType,
					basePlanId = offer.basePlanId,
					offerToken = offer.offerToken
				)
				val phases = offer.pricingPhases.pricingPhaseList
				if (phases.size > 0) {
					val phase = phases[INDEX_ZERO]
					if (phase != null) {
						product.formattedPrice = phase.formattedPrice
						// Prices are in micros, so 0.99 arrives as 990000. This comes from the
						// first pricing phase only, so an offer whose first phase is a trial shows
						// the trial's price.
						product.priceAmountMicros = UTSNumber.from(phase.priceAmountMicros)
						product.priceCurrencyCode = phase.priceCurrencyCode
						product.billingPeriod = phase.billingPeriod
					}
				}
				output.push(product)
			}
		})
	} else {
		val oneTimeOffer = details.oneTimePurchaseOfferDetails
		if (oneTimeOffer != null) {
			val product = GoogleBillingProduct(
				productId = details.productId,
				productType = productType
			)
			product.formattedPrice = oneTimeOffer.formattedPrice
			product.priceAmountMicros = UTSNumber.from(oneTimeOffer.priceAmountMicros)
			product.priceCurrencyCode = oneTimeOffer.priceCurrencyCode
			output.push(product)
		}
	}
	productDetailsById.set(details.productId, details)
	return output
}

fun initialize(callback: (result: GoogleBillingResult) -> Unit) {
	ensureClient(callback)
}

fun onPurchaseUpdated(callback: (result: GoogleBillingResult) -> Unit) {
	purchaseUpdatedCallback = callback
}

/**
 * The product type is lowercased for the Play request. The returned products carry productType
 * exactly as the caller passed it.
 */
fun queryProducts(productType: String, productIds: UTSArray<String>, callback: (result: GoogleBillingResult) -> Unit) {
	ensureClient(fun(result: GoogleBillingResult) {
		val currentClient = client
		if (!isBillingReady(result) || currentClient == null) {
			callback(result)
			return
		}
		val products = ArrayList<QueryProductDetailsParams.Product>()
		for (i in 0 until productIds.length.toInt()) {
			products.add(
				QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productIds[i])
					.setProductType(productType.toLowerCase())
					.build()
			)
		}
		val params = QueryProductDetailsParams.newBuilder()
			.setProductList(products)
			.build()
		currentClient.queryProductDetailsAsync(params) { billingResult: BillingResult, detailsResult: QueryProductDetailsResult? ->
			if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || detailsResult == null) {
				fail(callback, billingResult)
				return@queryProductDetailsAsync
			}
			val rawProducts = detailsResult.productDetailsList
			val normalized: UTSArray<GoogleBillingProduct> = UTSArray()
			rawProducts.forEach(fun(details: ProductDetails) {
				if (details != null) {
					productValues(details, productType).forEach(fun(item: GoogleBillingProduct) {
						normalized.push(item)
					})
				}
			})
			// Products whose details were null, or that have no offers, simply add nothing to the
			// list.
			callback(GoogleBillingResult(ok = true, products = normalized))
		}
	})
}

/**
 * An ok result here only means the purchase sheet opened. The purchase itself arrives through the
 * onPurchaseUpdated callback. Code -2 means queryProducts has not yet cached this product id.
 */
fun launchPurchase(productId: String, productType: String, offerToken: String, obfuscatedAccountId: String, oldPurchaseToken: String, replacementMode: String, callback: (result: GoogleBillingResult) -> Unit) {
	ensureClient(fun(result: GoogleBillingResult) {
		val currentClient = client
		if (!isBillingReady(result) || currentClient == null) {
			callback(result)
			return
		}
		val details = productDetailsById.get(productId)
		if (details == null) {
			callback(errorResult(-2, "Google Play product has not been queried."))
			return
		}
		val activity = UTSAndroid.getUniActivity()
		if (activity == null) {
			callback(errorResult(-1, "Android activity is unavailable."))
			return
		}
		val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
			.setProductDetails(details)
			.setOfferToken(offerToken)
			.build()
		val detailsParamsList = ArrayList<BillingFlowParams.ProductDetailsParams>()
		detailsParamsList.add(detailsParams)
		val builder = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(detailsParamsList)
			.setObfuscatedAccountId(obfuscatedAccountId)
		// A subscription replacement is requested only when an old token is given and the type is
		// "subs" in any letter case. Any replacementMode other than WITHOUT_PRORATION, including
		// an empty one, uses CHARGE_FULL_PRICE.
		if (oldPurchaseToken.length > 0 && productType.toLowerCase() == "subs") {
			val updateBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
				.setOldPurchaseToken(oldPurchaseToken)
			if (replacementMode == "WITHOUT_PRORATION") {
				updateBuilder.setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION)
			} else {
				updateBuilder.setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE)
			}
			builder.setSubscriptionUpdateParams(updateBuilder.build())
		}
		val flowResult = currentClient.launchBillingFlow(activity, builder.build())
		if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
			fail(callback, flowResult)
			return
		}
		callback(GoogleBillingResult(
			ok = true,
			message = "Google Play purchase flow started."
		))
	})
}

/**
 * The returned purchases are labelled with productType exactly as the caller passed it, while the
 * query itself uses the lowercased form.
 */
fun queryOwnedPurchases(productType: String, callback: (result: GoogleBillingResult) -> Unit) {
	ensureClient(fun(result: GoogleBillingResult) {
		val currentClient = client
		if (!isBillingReady(result) || currentClient == null) {
			callback(result)
			return
		}
		val params = QueryPurchasesParams.newBuilder()
			.setProductType(productType.toLowerCase())
			.build()
		currentClient.queryPurchasesAsync(params) { billingResult: BillingResult, purchases: List<Purchase>? ->
			if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
				fail(callback, billingResult)
				return@queryPurchasesAsync
			}
			callback(GoogleBillingResult(
				ok = true,
				purchases = collectPurchases(purchases, productType)
			))
		}
	})
}

/**
 * The JS callback is wrapped into a Kotlin function once and cached in fnJS, so later calls with
 * the same UTSCallback reuse that wrapper.
 */
fun initializeByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(result: GoogleBillingResult): Unit { callback.invoke(result); return }
	}
	initialize(callback.fnJS as (result: GoogleBillingResult) -> Unit)
}

/**
 * The wrapper becomes the one registered purchase listener and replaces any earlier one.
 */
fun onPurchaseUpdatedByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(result: GoogleBillingResult): Unit { callback.invoke(result); return }
	}
	onPurchaseUpdated(callback.fnJS as (result: GoogleBillingResult) -> Unit)
}

/**
 * Same fnJS caching as initializeByJs, so the product-query result reaches the JS callback.
 */
fun queryProductsByJs(productType: String, productIds: UTSArray<String>, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(result: GoogleBillingResult): Unit { callback.invoke(result); return }
	}
	queryProducts(productType, productIds, callback.fnJS as (result: GoogleBillingResult) -> Unit)
}

/**
 * The parameters are passed through in the same order, and the cached wrapper reports the
 * flow-start result to JS.
 */
fun launchPurchaseByJs(productId: String, productType: String, offerToken: String, obfuscatedAccountId: String, oldPurchaseToken: String, replacementMode: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(result: GoogleBillingResult): Unit { callback.invoke(result); return }
	}
	launchPurchase(productId, productType, offerToken, obfuscatedAccountId, oldPurchaseToken, replacementMode, callback.fnJS as (result: GoogleBillingResult) -> Unit)
}

/**
 * The owned-purchase list reaches JS through the same cached fnJS wrapper.
 */
fun queryOwnedPurchasesByJs(productType: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(result: GoogleBillingResult): Unit { callback.invoke(result); return }
	}
	queryOwnedPurchases(productType, callback.fnJS as (result: GoogleBillingResult) -> Unit)
}
