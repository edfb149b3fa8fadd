/*
 * Reacts to the billing client's connection callbacks by updating the shared connecting and ready
 * flags and settling callers queued in pendingReady; a disconnect only clears the flags and leaves
 * the queue alone.
 */
package uts.sdk.modules.labUtsGoogleBilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import io.dcloud.uts.UTSArray

class GoogleBillingStateListener : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connecting = false
        ready = billingResult.responseCode == BillingClient.BillingResponseCode.OK
        if (ready) {
            notifyWaiters(okResult())
            return
        }
        // The queue is swapped for an empty one before failing, so entries added during a fail
        // call wait for the next setup.
        val waiters = pendingReady
        pendingReady = UTSArray()
        for (index in 0 until waiters.length.toInt()) {
            fail(waiters[index], billingResult)
        }
    }

    override fun onBillingServiceDisconnected() {
        connecting = false
        ready = false
    }
}
