/*
 * Parses a SubscriptionInfo's string codes into Int, giving null when the string is null or is not
 * a decimal number.
 */
package com.yandex.metrica.impl.subscription

import android.annotation.TargetApi
import android.os.Build
import android.telephony.SubscriptionInfo
import com.yandex.metrica.DoNotInline

/**
 * From Q on the codes are strings; the int fields are deprecated there.
 */
@TargetApi(Build.VERSION_CODES.Q)
@DoNotInline
object SubscriptionInfoAccessor {
    @JvmStatic
    fun mcc(info: SubscriptionInfo): Int? = info.mccString?.toIntOrNull()

    /**
     * A code like "01" becomes 1, so its leading zero is not kept.
     */
    @JvmStatic
    fun mnc(info: SubscriptionInfo): Int? = info.mncString?.toIntOrNull()
}
