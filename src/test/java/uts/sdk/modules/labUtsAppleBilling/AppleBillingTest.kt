/*
 * Checks that each of the eight StoreKit entries answers its page callback exactly once, before
 * the call returns, with ok false, code -1 and the message that StoreKit runs only on iOS.
 */
package uts.sdk.modules.labUtsAppleBilling

import com.selmevan.app.PageCallback
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Test

class AppleBillingTest {
    @Test
    fun everyEntryAnswersOnceAtOnceThatStoreKitIsIosOnly() {
        val entries = listOf<(PageCallback) -> Unit>(
            { initializeByJs(it) }, { onTransactionUpdatedByJs(it) }, { queryProductsByJs(_uA("a"), it) },
            { purchaseByJs("a", "token", it) }, { syncPendingTransactionsByJs(it) }, { readLocalEntitlementsByJs(it) },
            { finishTransactionByJs("1", it) }, { openManageSubscriptionsByJs(it) })
        val expected = _uO("ok" to false, "code" to -1, "message" to "Apple StoreKit is only available on iOS.")
        for (entry in entries) {
            // The results are read straight after the call, with no looper run, so an answer that
            // came later or came twice would fail the equality.
            assertEquals(listOf(expected), PageCallback().also(entry).results)
        }
    }
}
