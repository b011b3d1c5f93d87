/*
 * Orders class enrollments alphabetically by the student's name, treating a missing name as an
 * empty string so it sorts first.
 */
package com.ll100.leaf.ui.common.school

import com.ll100.leaf.model.ClassEnrollment
import java.util.Comparator

class StudentNameComparator : Comparator<ClassEnrollment> {
	override fun compare(studentship1: ClassEnrollment, studentship2: ClassEnrollment): Int {
		val s1Student = studentship1.student
		val s2Student = studentship2.student
		val firstName = s1Student.name ?: ""
		val secondName = s2Student.name ?: ""
		return firstName.compareTo(secondName)
	}
}
