package com.ll100.leaf.ui.student_errorbag

import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.ErrorbagStatByTextbooksRequest
import com.ll100.leaf.client.ErrorbagStatByUnitModulesRequest
import com.ll100.leaf.client.QuestionCategoryStatRequest
import com.ll100.leaf.model.Heading
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity.QuestionSource
import io.reactivex.Observable

/**
 * One row of errorbag stats: a unit, a courseware or a question category, with the number of
 * wrong questions it holds. It is the heading a record page is opened with.
 */
class ErrorbagStatItem(
    override val id: Long,
    override val title: String,
    val count: Int,
    val group: String,
    val source: QuestionSource
) : Heading {
    override fun headingType(): String {
        return when (source) {
            QuestionSource.unit -> "Unit"
            QuestionSource.courseware -> "Courseware"
            QuestionSource.category -> "QuestionCategory"
        }
    }

    /**
     * The key under which the record page remembers the last page viewed for this row.
     */
    fun pageCachedKey(): String = "${source.name}-$id"
}

/**
 * Units with wrong questions, grouped by schoolbook. Units without any are left out.
 */
fun BaseActivity.loadUnitStats(semester: Semester?, subject: Subject): Observable<List<ErrorbagStatItem>> {
    val request = ErrorbagStatByUnitModulesRequest()
    request.initRequest()
    request.setSemesterAndSubject(semester?.id, subject.id)
    return executeRequest(request).map { schoolbookUnits ->
        schoolbookUnits.flatMap { schoolbookUnit ->
            schoolbookUnit.unitModules.flatMap { unitModule ->
                unitModule.units.mapNotNull { unit ->
                    val count = schoolbookUnit.summary.filter { it.unitId == unit.id }.sumOf { it.count }
                    if (count > 0) {
                        ErrorbagStatItem(unit.id, "${unitModule.name} ${unit.name}", count, schoolbookUnit.schoolbook.fullname, QuestionSource.unit)
                    } else null
                }
            }
        }
    }
}

/**
 * Coursewares with wrong questions, grouped by textbook.
 */
fun BaseActivity.loadCoursewareStats(semester: Semester?, subject: Subject): Observable<List<ErrorbagStatItem>> {
    val request = ErrorbagStatByTextbooksRequest()
    request.initRequest()
    request.setSemesterAndSubject(semester?.id, subject.id)
    return executeRequest(request).map { schoolbookTextbooks ->
        schoolbookTextbooks.flatMap { schoolbookTextbook ->
            schoolbookTextbook.summary.filter { it.count > 0 }.map { stat ->
                val textbook = schoolbookTextbook.textbooks.find { it.id == stat.textbookId }
                val group = textbook?.name ?: schoolbookTextbook.schoolbook.fullname
                ErrorbagStatItem(stat.coursewareId, stat.coursewareName, stat.count, group, QuestionSource.courseware)
            }
        }
    }
}

/**
 * Question categories with wrong questions, grouped by their group name.
 */
fun BaseActivity.loadCategoryStats(semester: Semester?, subject: Subject): Observable<List<ErrorbagStatItem>> {
    val request = QuestionCategoryStatRequest()
    request.prepare()
    request.setSemesterAndSubject(semester?.id, subject.id)
    return executeRequest(request).map { categories ->
        categories.filter { it.errorbagQuestionsCount > 0 }.map {
            ErrorbagStatItem(it.id, it.name, it.errorbagQuestionsCount, it.group, QuestionSource.category)
        }
    }
}
