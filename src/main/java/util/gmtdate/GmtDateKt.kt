/*
 * Builds GMTDate values by reading each field from a java.util.Calendar fixed to GMT and the root
 * locale.
 */
package util.gmtdate

import io.ktor.util.date.Month
import io.ktor.util.date.WeekDay
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val GMT: TimeZone = TimeZone.getTimeZone("GMT")

/**
 * With a null timestamp the calendar keeps its creation time, so the result describes the current
 * moment.
 */
fun fromTimestamp(timestamp: Long? = null): GMTDate {
    val calendar = Calendar.getInstance(GMT, Locale.ROOT)
    return calendar.fromCalendar(timestamp)
}

fun Calendar.fromCalendar(timestamp: Long?): GMTDate {
    if (timestamp != null) timeInMillis = timestamp
    val seconds = get(Calendar.SECOND)
    val minutes = get(Calendar.MINUTE)
    val hours = get(Calendar.HOUR_OF_DAY)
    // Calendar numbers days from Sunday = 1; shift so that Monday becomes 0
    val dayOfWeek = WeekDay.from((get(Calendar.DAY_OF_WEEK) + 7 - Calendar.MONDAY) % 7)
    val dayOfMonth = get(Calendar.DAY_OF_MONTH)
    val dayOfYear = get(Calendar.DAY_OF_YEAR)
    // Calendar months start at zero for January, which is passed straight to Month.from.
    val month = Month.from(get(Calendar.MONTH))
    val year = get(Calendar.YEAR)
    return GMTDate(seconds, minutes, hours, dayOfWeek, dayOfMonth, dayOfYear, month, year, timeInMillis)
}
