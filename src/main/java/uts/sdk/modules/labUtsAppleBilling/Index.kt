/*
 * Supplies the billing entry points for a platform without StoreKit, where every call answers at
 * once with a fixed failure object. Each plain function calls its callback once, before returning,
 * with ok false, code -1 and a message saying StoreKit is iOS only. Product ids, tokens and
 * transaction ids are accepted but never read. The ByJs variants adapt a UTSCallback by storing a
 * forwarding lambda in its fnJS field and passing that lambda to the matching plain function.
 */
package uts.sdk.modules.labUtsAppleBilling

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

/**
 * The callback runs before initialize returns, so callers receive the failure synchronously rather
 * than on a later tick.
 */
fun initialize(callback: (result: UTSJSONObject) -> Unit) {
	callback(_uO(
		"ok" to false,
		"code" to -1,
		"message" to "Apple StoreKit is only available on iOS."
	))
}

/**
 * Fires once immediately instead of registering a listener, so no transaction update ever arrives
 * afterwards.
 */
fun onTransactionUpdated(callback: (result: UTSJSONObject) -> Unit) {
	callback(_uO(
		"ok" to false,
		"code" to -1,
		"message" to "Apple StoreKit is only available on iOS."
	))
}

/**
 * Any id list, empty included, gets the same failure object.
 */
fun queryProducts(_productIds: UTSArray<String>, callback: (result: UTSJSONObject) -> Unit) {
	callback(_uO(
		"ok" to false,
		"code" to -1,
		"message" to "Apple StoreKit is only available on iOS."
	))
}

/**
 * Neither the product id nor the account token is checked before failing.
 */
fun purchase(_productId: String, _appAccountToken: String, callback: (result: UTSJSONObject) -> Unit) {
	callback(_uO(
		"ok" to false,
		"code" to -1,
		"message" to "Apple StoreKit is only available on iOS."
	))
}

fun syncPendingTransactions(callback: (result: UTSJSONObject) -> Unit) {
	callback(_uO(
		"ok" to false,
		"code" to -1,
		"message" to "Apple StoreKit is only available on iOS."
	))
}

fun readLocalEntitlements(callback: (result: UTSJSONObject) -> Unit) {
	callback(_uO(
		"ok" to false,
		"code" to -1,
		"message" to "Apple StoreKit is only available on iOS."
	))
}

fun finishTransaction(_transactionId: String, callback: (result: UTSJSONObject) -> Unit) {
	callback(_uO(
		"ok" to false,
		"code" to -1,
		"message" to "Apple StoreKit is only available on iOS."
	))
}

fun openManageSubscriptions(callback: (result: UTSJSONObject) -> Unit) {
	callback(_uO(
		"ok" to false,
		"code" to -1,
		"message" to "Apple StoreKit is only available on iOS."
	))
}

fun initializeByJs(callback: UTSCallback) {
	// Create and cache the JS bridge function on first use
	if (callback.fnJS == null) {
		// The explicit Unit makes the lambda match the (UTSJSONObject) -> Unit type that the cast
		// below expects.
		callback.fnJS = { result: UTSJSONObject ->
			callback.invoke(result)
			Unit
		}
	}
	// The unchecked cast relies on fnJS holding a one-argument lambda of the shape stored above.
	initialize(callback.fnJS as (result: UTSJSONObject) -> Unit)
}

fun onTransactionUpdatedByJs(callback: UTSCallback) {
	// Every wrapper stores a lambda that forwards to callback.invoke, so a callback object reused
	// across wrappers behaves the same whichever lambda was cached first.
	if (callback.fnJS == null) {
		callback.fnJS = { result: UTSJSONObject ->
			callback.invoke(result)
			Unit
		}
	}
	onTransactionUpdated(callback.fnJS as (result: UTSJSONObject) -> Unit)
}

fun queryProductsByJs(_productIds: UTSArray<String>, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { result: UTSJSONObject ->
			callback.invoke(result)
			Unit
		}
	}
	queryProducts(_productIds, callback.fnJS as (result: UTSJSONObject) -> Unit)
}

fun purchaseByJs(_productId: String, _appAccountToken: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { result: UTSJSONObject ->
			callback.invoke(result)
			Unit
		}
	}
	purchase(_productId, _appAccountToken, callback.fnJS as (result: UTSJSONObject) -> Unit)
}

fun syncPendingTransactionsByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { result: UTSJSONObject ->
			callback.invoke(result)
			Unit
		}
	}
	syncPendingTransactions(callback.fnJS as (result: UTSJSONObject) -> Unit)
}

fun readLocalEntitlementsByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { result: UTSJSONObject ->
			callback.invoke(result)
			Unit
		}
	}
	readLocalEntitlements(callback.fnJS as (result: UTSJSONObject) -> Unit)
}

fun finishTransactionByJs(_transactionId: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { result: UTSJSONObject ->
			callback.invoke(result)
			Unit
		}
	}
	finishTransaction(_transactionId, callback.fnJS as (result: UTSJSONObject) -> Unit)
}

fun openManageSubscriptionsByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { result: UTSJSONObject ->
			callback.invoke(result)
			Unit
		}
	}
	// The result reaches JS only through callback.invoke; no subscription screen is opened.
	openManageSubscriptions(callback.fnJS as (result: UTSJSONObject) -> Unit)
}
