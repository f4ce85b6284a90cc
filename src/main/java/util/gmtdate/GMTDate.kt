/*
 * Immutable GMT calendar breakdown of one instant, ordered by its millisecond timestamp.
 */
package util.gmtdate

import io.ktor.util.date.Month
import io.ktor.util.date.WeekDay

data class GMTDate(
    val seconds: Int,
    val minutes: Int,
    val hours: Int,
    val dayOfWeek: WeekDay,
    val dayOfMonth: Int,
    val dayOfYear: Int,
    val month: Month,
    val year: Int,
    val timestamp: Long,
) : Comparable<GMTDate> {

    /**
     * Ordering uses only timestamp, while data-class equality compares every field.
     */
    override fun compareTo(other: GMTDate): Int = (timestamp compareTo other.timestamp)

    companion object {
        private val EPOCH: GMTDate = fromTimestamp(0L)
    }
}
