/*
 * Value holder for one SIM: nullable network codes, a roaming flag and a carrier name.
 */
package com.yandex.metrica.impl.subscription

data class SimSubscription(
    val mcc: Int?,
    val mnc: Int?,
    val isInRoaming: Boolean,
    val carrierName: String?,
)
