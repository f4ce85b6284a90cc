/*
 * Reads the device's active SIM subscriptions from SubscriptionManager through SafeServiceCaller
 * and maps each into a SimSubscription holding MCC, MNC, a roaming flag and the carrier name.
 */
package com.yandex.metrica.impl.subscription

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import com.yandex.metrica.DoNotInline

@TargetApi(Build.VERSION_CODES.M)
@DoNotInline
object SubscriptionInfos {
    @JvmStatic
    fun getActiveSubscriptions(context: Context): List<SimSubscription> {
        val subscriptions = SafeServiceCaller.callService(
            { manager: SubscriptionManager -> manager.activeSubscriptionInfoList },
            context,
            Context.TELEPHONY_SUBSCRIPTION_SERVICE,
            "getting active subcription info list",
            "SubscriptionManager"
        )
        // A null list from the service call gives an empty list. Each entry takes MCC and MNC
        // through SubscriptionInfoAccessor on Q and later, and from SubscriptionInfo directly
        // before that. isInRoaming is true only when dataRoaming equals 1.
        return subscriptions?.map { subscription ->
            SimSubscription(
                mcc = if (SafeServiceCaller.isApiAtLeast(Build.VERSION_CODES.Q)) SubscriptionInfoAccessor.mcc(subscription) else subscription.mcc,
                mnc = if (SafeServiceCaller.isApiAtLeast(Build.VERSION_CODES.Q)) SubscriptionInfoAccessor.mnc(subscription) else subscription.mnc,
                isInRoaming = subscription.dataRoaming == 1,
                carrierName = subscription.carrierName?.toString()
            )
        } ?: emptyList()
    }
}
