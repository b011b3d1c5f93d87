/*
 * Builds the POST form a teacher sends to create workathons in one batch. Each setter adds body
 * fields. Class and studentship ids go as repeated [] keys, and each selected courseware gets
 * indexed homeworks_attributes entries. Publish and deadline times go as minute-precision text.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Workathon
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BatchWorkathonsRequest: ListRequestBase<Workathon>(), ApiRequest {

    fun setAllowDisplayCorrect(allowDisplayCorrect: Boolean) {
        putBodyBoolean("allow_display_correct", allowDisplayCorrect)
    }

    fun setClazzIds(clazzIds: List<Long>) {
        // Each id adds another clazz_ids[] entry, so ids 3 and 7 send the key twice; an empty list
        // sends none.
        for (clazzId in clazzIds) {
            putBodyLong("clazz_ids[]", clazzId)
        }
    }

    /**
     * Indexed keys keep the fields of each selection grouped. For example, selection 1 sends
     * homeworks_attributes[1][courseware_id], then [1][partition_id] if there is a partition, then
     * [1][schoolbook_id] if there is a schoolbook.
     */
    fun setHomeworksAttributes(coursewareV3Pairs: List<CoursewareSelection>) {
        for (i in coursewareV3Pairs.indices) {
            val coursewareV3Pair = coursewareV3Pairs[i]
            putBodyLong("homeworks_attributes[$i][courseware_id]", coursewareV3Pair.courseware.id)
            val partition = coursewareV3Pair.partition
            if (partition != null) {
                putBodyLong("homeworks_attributes[$i][partition_id]", partition.id)
            }
            // Without a schoolbookId, no schoolbook_id is sent.
            coursewareV3Pair.schoolbookId?.let { putBodyLong("homeworks_attributes[$i][schoolbook_id]", it) }
        }
    }

    fun setDeadlineAt(deadlineAt: Date) {
        // SimpleDateFormat uses the default time zone, not one taken from the locale. Seconds are
        // dropped and hours use the 24-hour clock.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        putBodyString("deadline_at", simpleDateFormat.format(deadlineAt))
    }

    fun setExamTime(examTime: Int) {
        // The exam time is only set at index 0, so it pairs with the first selection passed to
        // setHomeworksAttributes.
        putBodyInteger("homeworks_attributes[0][exam_time]", examTime)
    }

    fun setPublishedAt(publishedAt: Date) {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        putBodyString("published_at", simpleDateFormat.format(publishedAt))
    }

    fun setRemark(remark: String) {
        putBodyString("remark", remark)
    }

    fun setStage(stage: String) {
        putBodyString("stage", stage)
    }

    fun setStudentIds(studentIds: List<Long>) {
        // Each id is sent as a studentship_ids[] entry.
        for (studentId in studentIds) {
            putBodyLong("studentship_ids[]", studentId)
        }
    }

    fun prepare() {
        endpoint = "/v3/teachers/batch_workathons"
        method = "POST"
    }
}
