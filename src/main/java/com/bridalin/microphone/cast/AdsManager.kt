/*
 * Sends an acknowledgement for a completed, unacknowledged Play Billing purchase on a background
 * coroutine, passing any error thrown while preparing it to crash reporting.
 */
package com.bridalin.microphone.cast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns at once, and the acknowledgement itself runs later on the IO dispatcher.
 */
fun BillingClient.acknowledgePurchase(purchase: Purchase) {
    // Only errors thrown before the coroutine is launched reach the onFailure handler below.
    kotlin.runCatching {
        // 1 is the "purchased" state; only purchases not yet acknowledged are sent
        if (purchase.purchaseState == 1) {
            if (!purchase.isAcknowledged) {
                var params: AcknowledgePurchaseParams.Builder =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                GlobalScope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.IO) {
                        // The argument is an AcknowledgePurchaseParams rather than a Purchase, so
                        // this resolves to the library's suspending extension and does not recurse
                        // into this function.
                        this@acknowledgePurchase.acknowledgePurchase(params.build())
                    }
                }
            }
        }
    }.onFailure {
        recordThrowableToCrashlytics(it)
    }
}
