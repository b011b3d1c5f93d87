package com.ll100.leaf.ui.common.school

import com.ll100.leaf.model.ClassEnrollment
import java.util.Comparator

class MissingNumberComparator : Comparator<ClassEnrollment> {
	override fun compare(s1: ClassEnrollment, s2: ClassEnrollment): Int {
		// Entries with a number sort before entries without one
		val firstHasNumber = if (s1.number != null) 1 else 0
		// The operands are swapped so an entry with a number (1) ranks before one without (0).
		return (if (s2.number == null) 0 else 1).compareTo(firstHasNumber)
	}
}
