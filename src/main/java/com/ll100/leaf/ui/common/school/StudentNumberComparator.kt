/*
 * Orders class enrollments by the numeric part of their number, then by the text around it. A
 * missing number or one with no parsable numeric part gets a large fallback value.
 */
package com.ll100.leaf.ui.common.school

import com.ll100.leaf.model.ClassEnrollment
import java.math.BigDecimal
import java.util.Comparator

class StudentNumberComparator : Comparator<ClassEnrollment> {
	override fun compare(studentship1: ClassEnrollment, studentship2: ClassEnrollment): Int {
		val firstNumber = studentship1.number ?: ""
		val secondNumber = studentship2.number ?: ""
		// The lazy first group stops at the first digit or dot, so "A12b" splits into prefix "A",
		// number 12 and suffix "b".
		val split = "^(.*?)([\\d.]+)(.*)$".toRegex(RegexOption.DOT_MATCHES_ALL)
		val firstMatch = split.matchEntire(firstNumber)
		val secondMatch = split.matchEntire(secondNumber)
		// Numbers without a numeric part sort last
		val firstNum = firstMatch?.groups?.get(2)?.value?.toBigDecimalOrNull() ?: BigDecimal(99999999)
		val secondNum = secondMatch?.groups?.get(2)?.value?.toBigDecimalOrNull() ?: BigDecimal(99999999)
		// The text before and after the number is joined with "-", so "A12b" gives the tie-break
		// key "A-b".
		val firstPrefix = "" + (firstMatch?.groups?.get(1) ?: "") + "-" + (firstMatch?.groups?.get(3) ?: "")
		val secondPrefix = "" + (secondMatch?.groups?.get(1) ?: "") + "-" + (secondMatch?.groups?.get(3) ?: "")

		// Numbers compare by value, so "2" comes before "10", unlike a plain string comparison.
		val ret = firstNum.compareTo(secondNum)
		return if (ret == 0) {
			firstPrefix.compareTo(secondPrefix)
		} else {
			ret
		}
	}
}
