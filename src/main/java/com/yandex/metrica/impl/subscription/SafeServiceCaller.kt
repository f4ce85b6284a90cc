/*
 * Guards system-service calls: callService fetches a service by name and runs the caller's lambda
 * on it, and turns a missing service or any throwable into a logged warning and a null result;
 * isApiAtLeast compares the running SDK level.
 */
package com.yandex.metrica.impl.subscription

import android.content.Context
import android.os.Build
import android.util.Log

object SafeServiceCaller {

    @JvmStatic
    fun isApiAtLeast(apiLevel: Int): Boolean = Build.VERSION.SDK_INT >= apiLevel

    /**
     * Looks the system service up and runs [block] on it; a missing service or any failure
     * of the call is logged and gives null.
     */
    @JvmStatic
    fun <S, T> callService(
        block: (S) -> T?,
        context: Context,
        serviceName: String,
        whileWhat: String,
        serviceClassName: String,
    ): T? {
        return try {
            // The cast is unchecked because of erasure, so a wrong S only fails inside block,
            // where the catch below still turns the failure into null.
            @Suppress("UNCHECKED_CAST")
            val service = context.getSystemService(serviceName) as S?
            if (service == null) {
                Log.w("SafeServiceCaller", "$serviceClassName is null while $whileWhat")
                null
            } else {
                block(service)
            }
        } catch (t: Throwable) {
            Log.w("SafeServiceCaller", "Failed $whileWhat with $serviceClassName", t)
            null
        }
    }
}
