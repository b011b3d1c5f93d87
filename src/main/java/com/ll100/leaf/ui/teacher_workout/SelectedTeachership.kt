package com.ll100.leaf.ui.teacher_workout

import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Classroom
import com.ll100.leaf.model.TeachershipInfo
import java.io.Serializable

/**
 * A target of a publish: one of the teacher's classes, and either some of its students or (no
 * studentships) all of them. group names the class group the students were taken from, if any.
 */
class SelectedTeachership(
    val teachershipInfo: TeachershipInfo,
    val studentships: List<ClassEnrollment>,
    val group: Classroom?
) : Serializable
