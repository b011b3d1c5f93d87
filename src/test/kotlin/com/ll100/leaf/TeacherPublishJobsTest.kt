package com.ll100.leaf

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ll100.leaf.ui.common.TeacherMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The teacher job publish homework: from a textbook's coursewares to the classes, through the real screens. */
@RunWith(RobolectricTestRunner::class)
class TeacherPublishJobsTest {
  private val host = AppHost()

  @After fun close() = host.close()

  /** Turns a ViewPager to [page] without the animation (which never completes under the host). */
  private fun AppHost.page(pager: String, page: Int): AppHost { (find(pager) as ViewPager).setCurrentItem(page, false); return settle(300) }

  /** Clicks the view [id] inside the list row that shows [text]. */
  private fun AppHost.clickIn(text: String, id: String): AppHost {
    var row: View = find(text)
    while (views(row).none { runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() == id }) row = row.parent as View
    views(row).first { runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() == id }.performClick()
    return settle(300)
  }

  /** The teacher's publish form for 七年级1班, then its courseware picker. */
  private fun AppHost.coursewarePicker(): AppHost {
    teacherMain().click("teacher_homework").click("workout_publish_button").on("ClazzListActivity")
    clickRow("七年级1班").click("clazz_list_next_button").on("PublishMainActivity")
    return click("publish_add_courseware").on("PublishCoursewareContainerActivity")
  }

  /** The homeworks of the last workathon the stand-in was sent. */
  private fun sentHomeworks() = host.server.store.get("/v3/teachers/workathon_infos")!!.asJsonArray.last().asJsonObject["workathon"]
    .asJsonObject["homeworks"].asJsonArray.map { it.asJsonObject }

  @Test
  fun teacherPublishesHomeworkFromATextbook() {
    host.teacherMain().click("teacher_homework").click("workout_publish_button").on("ClazzListActivity")
    host.clickRow("七年级1班").shows("已选择 1 个班级").click("clazz_list_next_button").on("PublishMainActivity")
    host.click("publish_add_courseware").on("PublishCoursewareContainerActivity")
    host.clickRow("Unit 1 My name's Gina").on("PublishTextbookCoursewareListActivity")
    host.clickRow("Unit 1 听力 Section A").shows("已选择 1 项").back().on("PublishCoursewareContainerActivity")
    host.shows("已选择 1 项").click("publish_courseware_done_button").on("PublishMainActivity")
    host.shows("Unit 1 听力 Section A").click("publish_deadline_text")
    (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2031, 2, 15)
    host.click("button1") // the date's OK: the time picker follows
    (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(20, 30)
    host.click("button1").shows("2031-03-15 20:30").type("publish_remark_edit", "周五前完成").click("publish_submit_button")
    host.shows("已选择 1 个班级 共 4 个学生").click("publish_success_confirm_button")
    val sent = host.server.store.get("/v3/teachers/workathon_infos")!!.asJsonArray.last().asJsonObject["workathon"].asJsonObject
    assertEquals("Unit 1 听力 Section A", sent["homeworks"].asJsonArray[0].asJsonObject["courseware_name"].asString)
    assertEquals("2031-03-15T20:30:00+08:00", sent["deadline_at"].asString)
    host.until { it is TeacherMainActivity }.page("workout_view_pager", 2).shows("(备注)  周五前完成") // the "全部" list, loaded now
    assertTrue(host.shown.none { it.javaClass.simpleName.startsWith("Publish") && !it.isFinishing })
  }

  /** A unit textbook: its coursewares by unit module; a media one previewed, a test paper's part picked and published. */
  @Test
  fun teacherPublishesAPartOfAUnitsTestPaper() {
    host.coursewarePicker().clickRow("Starter Unit 1 Good morning!").on("PublishTextbookUnitActivity").shows("Starter Unit 1")
    host.clickIn("Starter 1 阅读 Good morning", "publish_courseware_preview").shows("Good morning, Bob!")
    host.click("study_textable_control").shows("0:02").back() // its audio (a 2 s WAV) played: the duration shows
    assertTrue(host.texts().none { it == "Good morning, Bob!" })
    host.clickRow("Starter 1 单元测试").on("PublishByPartitionDialog").click("module_text")
    host.pick("笔试部分").click("确定").shows("笔试部分").click("filter_confirm").on("PublishTextbookUnitActivity")
    host.shows("已选择 1 项, 预估时间 15 分 0 秒").back().on("PublishCoursewareContainerActivity")
    host.click("publish_courseware_done_button").on("PublishMainActivity").shows("Starter 1 单元测试").click("publish_submit_button")
    host.click("publish_success_confirm_button")
    assertEquals(listOf("Starter 1 单元测试" to "4"), sentHomeworks().map { it["courseware_name"].asString to it["test_paper_partition_id"].asString })
  }

  /** A unit-text textbook's pick and a grouping textbook's pick (its second grouping tab) go out in one publish. */
  @Test
  fun teacherPublishesFromAUnitTextAndAGroupingTextbook() {
    host.coursewarePicker().clickRow("课文朗读 七年级上册").on("PublishTextbookUnitTextActivity").shows("Starter Unit 1")
    host.clickRow("1a 跟读").shows("已选择 1 项, 预估时间 2 分 0 秒").back().on("PublishCoursewareContainerActivity").shows("已选择 1 项")
    host.clickRow("同步练习 七年级上册").on("PublishTextbookGroupingActivity").shows("已选择 1 项, 预估时间 2 分 0 秒").shows("八年级")
    host.page("text_viewpager", 1).clickRow("八年级 听力训练 1").shows("已选择 2 项, 预估时间 8 分 0 秒")
    host.back().on("PublishCoursewareContainerActivity").shows("已选择 2 项").click("publish_courseware_done_button").on("PublishMainActivity")
    host.shows("共 2 项, 预估 8 分 0 秒").click("publish_submit_button").click("publish_success_confirm_button")
    assertEquals(listOf("1a 跟读", "八年级 听力训练 1"), sentHomeworks().map { it["courseware_name"].asString })
  }

  /** Without a class the list does not go on; without a courseware the form is not sent. */
  @Test
  fun publishingWithoutAClassOrACoursewareIsRefused() {
    val published = host.server.store.get("/v3/teachers/workathon_infos")!!.asJsonArray.size()
    host.teacherMain().click("teacher_homework").click("workout_publish_button").on("ClazzListActivity").click("clazz_list_next_button")
    assertEquals("请选择要布置的班级", ShadowToast.getTextOfLatestToast())
    host.on("ClazzListActivity").clickRow("七年级1班").click("clazz_list_next_button").on("PublishMainActivity")
    host.click("publish_submit_button").shows("请添加要布置的课件").on("PublishMainActivity")
    assertEquals(published, host.server.store.get("/v3/teachers/workathon_infos")!!.asJsonArray.size()) // nothing sent
  }

  /** An exam takes one test paper: a reading is refused, the exam's picker lists only test papers and replaces the pick. */
  @Test
  fun anExamIsPublishedWithOneTestPaperOnly() {
    host.coursewarePicker().clickRow("Starter Unit 1 Good morning!").on("PublishTextbookUnitActivity").clickRow("Starter 1 阅读 Good morning")
    host.back().on("PublishCoursewareContainerActivity").click("publish_courseware_done_button").on("PublishMainActivity")
    host.click("正式考试").click("publish_submit_button").shows("考试只能布置一份试卷").click("确定")
    host.click("publish_add_courseware").clickRow("Starter Unit 1 Good morning!").on("PublishTextbookUnitActivity").shows("Starter 1 单元测试")
    assertTrue(host.texts().none { it == "Starter 1 阅读 Good morning" })
    host.clickRow("Starter 1 单元测试").on("PublishByPartitionDialog").click("filter_confirm").on("PublishTextbookUnitActivity")
    host.shows("已选择 1 项, 预估时间 25 分 0 秒").back().on("PublishCoursewareContainerActivity").click("publish_courseware_done_button")
    host.on("PublishMainActivity").shows("共 1 项, 预估 25 分 0 秒").click("publish_submit_button").click("publish_success_confirm_button")
    val homework = sentHomeworks().single()
    assertEquals(listOf("Starter 1 单元测试", "2400"), listOf(homework["courseware_name"].asString, homework["exam_time"].asString))
    assertTrue(homework["test_paper_partition_id"].isJsonNull) // the whole paper
    val workathon = host.server.store.get("/v3/teachers/workathon_infos")!!.asJsonArray.last().asJsonObject["workathon"].asJsonObject
    assertEquals(listOf("正式考试", "4"), listOf(workathon["stage_text"].asString, homework["homework_papers_count"].asString)) // the stage posted; all the class's students
  }
}
