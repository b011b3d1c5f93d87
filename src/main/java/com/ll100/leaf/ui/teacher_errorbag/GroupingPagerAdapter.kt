package com.ll100.leaf.ui.teacher_errorbag

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.ll100.leaf.model.PrimarySchool
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.TeachershipInfo

/**
 * One ClazzStatFragment page per teachership (a class and a subject the teacher teaches there),
 * titled with the class and the subject.
 */
class GroupingPagerAdapter(
    fm: FragmentManager,
    private val teachershipInfos: List<TeachershipInfo>,
    private val semesters: List<Semester>,
    private val primarySchool: PrimarySchool?
) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int = teachershipInfos.size

    override fun getPageTitle(position: Int): CharSequence {
        val info = teachershipInfos[position]
        return "${info.clazz.displayName(primarySchool)} ${info.teachership.subjectName}"
    }

    override fun getItem(position: Int): Fragment {
        val info = teachershipInfos[position]
        return ClazzStatFragment.newInstance(info.clazz, semesters, info.teachership.subjectId)
    }
}
