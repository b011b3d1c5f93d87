/*
 * Formatting helpers for dates, minute-and-second durations and fractional scores, with the
 * pattern strings exposed for callers to pass into the date formatters. Each date call builds its
 * own SimpleDateFormat with the China locale, so no formatter object is shared between calls.
 */
package com.ll100.leaf.utils

import org.apache.commons.math3.fraction.BigFraction
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormats {
    private val DATE_PATTERN = "yyyy-MM-dd"
    private val CHINESE_DATE_PATTERN = "yyyy年MM月dd日"
    private val MINUTE_PATTERN = "yyyy-MM-dd HH:mm"
    private val MONTH_DAY_PATTERN = "MM-dd"

    val minutePattern: String
        get() = MINUTE_PATTERN

    val monthDayPattern: String
        get() = MONTH_DAY_PATTERN

    val chineseDatePattern: String
        get() = CHINESE_DATE_PATTERN

    val datePattern: String
        get() = DATE_PATTERN

    fun formatDate(date: Date, pattern: String): String {
        val formatter = SimpleDateFormat(pattern, Locale.CHINA)
        return formatter.format(date)
    }

    fun formatChineseDate(date: Date, pattern: String): String {
        val formatter = SimpleDateFormat(pattern, Locale.CHINA)
        return formatter.format(date)
    }

    fun formatDuration(duration: Long): String {
        // Duration is split as whole seconds. 125 gives minute 2 and second 5, printed as 2:05,
        // and %02d pads the seconds to two digits.
        val minute = duration / 60
        val second = duration - minute * 60
        return String.format("%d:%02d", minute, second)
    }

    fun formatScore(score: BigFraction): String {
        val fmt = DecimalFormat("#.#")
        // The fraction is first cut to four decimal places. #.# then shows at most one decimal and
        // drops a trailing zero, so 17/2 prints 8.5, 7/3 prints 2.3 and 4/1 prints 4.
        return fmt.format(score.bigDecimalValue(4, 3))
    }

    fun formatChineseDuration(duration: Long): String {
        // Same split as formatDuration. For example, 65 prints as 1 分 05 秒.
        val minute = duration / 60
        val second = duration - minute * 60
        return String.format("%d 分 %02d 秒", minute, second)
    }
}
