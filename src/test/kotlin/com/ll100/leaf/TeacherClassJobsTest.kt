/*
 * Drives the teacher's class screens under Robolectric through wrong-question statistics, student
 * management, notices and groups. Every test starts from teacherMain on a fresh AppHost. Store
 * entries are read under the class path, as "/v3/teachers/clazzes/1/..." plus an id, to check what
 * each screen sent. rowTexts reads texts by view id name across every window, including dialogs
 * and popups, so tests can assert the order of list rows rather than just their presence.
 * Validation tests check that a refused form leaves the store unchanged.
 */
package com.ll100.leaf

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.common.school.TeacherListActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.teacher_clazz.CreateNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.EditNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.NoticesListActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import com.ll100.leaf.ui.teacher_clazz.StudentWorkoutDetailActivity
import com.ll100.leaf.ui.teacher_clazz.UpdateStudentNameActivity
import com.ll100.leaf.ui.teacher_clazz.UpdateStudentNumberActivity
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.teacher_workout.GroupCreateActivity
import com.ll100.leaf.ui.teacher_workout.GroupEditActivity
import com.ll100.leaf.ui.teacher_workout.GroupMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The teacher's class jobs (wrong-question statistics, students, notices, groups), from the launcher through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TeacherClassJobsTest {
  /**
   * JUnit creates a new test-class instance per test, so each test has its own host.
   */
  private val host = AppHost()

  /**
   * Runs after every test, whether it passed or failed.
   */
  @After fun close() = host.close()

  /**
   * The store path of class 1. Studentships, notices and groups are stored under it.
   */
  private val clazz = "/v3/teachers/clazzes/1"

  /** The teacher signed in before (as StartJobsTest.signedIn), then the app launched and [tab] opened. */
  private fun teacherTab(tab: String): AppHost {
    // tab is a view id name, clicked once the teacher's main screen is up.
    return host.teacherMain().click(tab)
  }

  /** The class screen of the teacher's class, from the "我的" tab. */
  private fun clazzScreen(): AppHost = teacherTab("teacher_me").shows("七年级1班").clickRow("七年级1班")
    .until { it is ClazzActivity }.shows("周五下午家长会")

  /**
   * Reads one stored entry by key and id; !! throws when the entry is absent.
   */
  private fun stored(key: String, id: Int) = host.server.store.get("$key/$id")!!.asJsonObject

  /**
   * Only shown views whose id name matches are kept, in the order the windows and views are
   * walked. The cast throws if such a view is not a TextView.
   */
  private fun rowTexts(id: String) = host.windows().flatMap { host.views(it) }
    .filter { it.isShown && it.id > 0 && it.resources.getResourceEntryName(it.id) == id }.map { (it as TextView).text.toString() }

  @Test
  fun classWrongQuestionsToDetailCartAndRemoval() {
    teacherTab("teacher_errorbag").shows("2024-2025学年 第一学期").shows("单元测试 2")
    // The term row opens the class's wrong-question statistics.
    host.clickRow("2024-2025学年 第一学期").until { it is TeacherErrorbagActivity }
    // Each record shows the class's and the school's wrong rates.
    host.shows("人教版 七年级上册").shows("错率: 75.0% / 学校错率: 30.0%").shows("错率: 33.4% / 学校错率: 12.3%")
    // the details of a question, in the dialog
    host.clickRow("查看详情").shows("Which word means go in the past?").click("关闭")
    // to the cart: the cart tab's badge counts it
    host.click("errorbag_selected_icon")
    // The main screen stays in shown underneath the statistics screen, so its bottom navigation
    // can be checked.
    val main = host.shown.first { it is TeacherMainActivity }
    // Adding one question to the cart puts 1 on the cart tab's badge.
    assertEquals(1, main.findViewById<BottomNavigationView>(R.id.main_tab).getBadge(R.id.teacher_cart)!!.number)
    assertEquals(listOf(101L), host.app.session.cartQuestionIds.get()!![1L])
    // removed from the class's errorbag
    host.click("errorbag_more_event").clickInPopupMenu("移出错题袋").shows("是否将该题移出错题袋").click("确定")
    // Waits for the store to drop from two records to one, then for the screen to stop showing the
    // 75.0% record.
    host.until { host.server.store.get("/v3/teachers/1/question_stat_records")!!.asJsonArray.size() == 1 }
    host.until { host.texts().none { it.contains("75.0%") } }
  }

  @Test
  fun sortAndSchoolbookRequeryTheRecords() {
    teacherTab("teacher_errorbag").clickRow("2024-2025学年 第一学期").until { it is TeacherErrorbagActivity }
    // The default sort puts the 75.0% record first.
    host.shows("按错误率").until { rowTexts("wrong_percent").firstOrNull()?.contains("75.0%") == true }
    // After the toggle the button reads "按时间" and the 33.4% record comes first.
    host.click("按错误率").shows("按时间").until { rowTexts("wrong_percent").firstOrNull()?.contains("33.4%") == true }
    // another schoolbook: its records (none)
    host.click("teacher_errorbag_schoolbook_text").shows("0 题").clickRow("人教版 七年级下册")
    host.shows("近7天暂无错题")
    // An empty book shows no rate rows at all.
    assertTrue(rowTexts("wrong_percent").isEmpty())
  }

  @Test
  fun managesStudentsOfTheClass() {
    clazzScreen().click("teacher_clazz_detail_clazz_item_teachers").until { it is TeacherListActivity }
    host.shows("刘强").shows("教授学科: 数学").activity.onBackPressed()
    host.settle(300).click("teacher_clazz_detail_clazz_item_students").until { it is StudentListActivity }
    // sorted as the comparators do: numbered first, by the number's value, then by name
    host.until { rowTexts("generic_user_list_item_title") == listOf("李明", "陈晨", "张伟", "王小红") }
    host.clickRow("李明").until { it is StudentDetailActivity }.shows("S100001")
    // number (StudentshipUpdate)
    host.click("student_item_number").until { it is UpdateStudentNumberActivity }
    // The number screen and the name screen share one edit field id.
    host.type("user_change_name_et", "15").click("submit_button").until { it is StudentDetailActivity }
    host.until { (host.find("student_detail_user_number") as TextView).text == "15" }
    // The new number is stored as the string "15".
    assertEquals("15", stored("$clazz/studentships", 1)["number"].asString)
    // name (ClazzStudentUpdate)
    host.click("student_item_avatar").until { it is UpdateStudentNameActivity }
    host.type("user_change_name_et", "李小明").click("submit_button").until { it is StudentDetailActivity }.shows("李小明")
    // The new name is stored on the studentship's nested student object.
    assertEquals("李小明", stored("$clazz/studentships", 1)["student"].asJsonObject["name"].asString)
    // password reset: the new password shows once; the student's login takes it
    host.click("student_item_name").click("是").shows("新密码: ")
    // The password is the text after the "新密码: " prefix in the dialog.
    val password = host.texts().first { it.contains("新密码: ") }.substringAfter("新密码: ")
    // The login stored for the student now holds the new password.
    assertEquals(password, host.server.store.find("logins", "login", "student")!!["password"].asString)
    host.click("确定")
    // the ranking screen
    host.click("ranking_section").until { it is StudentWorkoutDetailActivity }.shows("单项选择")
    host.activity.onBackPressed()
    host.settle(300).until { it is StudentDetailActivity }.activity.onBackPressed()
    // back on the list: the new number moved the student down, under the new name
    host.settle(300).until { it is StudentListActivity }
    // Renumbered from 3 to 15, the student moves from first to third and shows the new name.
    host.until { rowTexts("generic_user_list_item_title") == listOf("陈晨", "张伟", "李小明", "王小红") }
  }

  @Test
  fun emptyNameOrNumberIsRefused() {
    clazzScreen().click("teacher_clazz_detail_clazz_item_students").until { it is StudentListActivity }
    host.shows("李明").clickRow("李明").until { it is StudentDetailActivity }
    host.click("student_item_avatar").until { it is UpdateStudentNameActivity }
    // A name of spaces only is refused, and the screen stays open.
    host.type("user_change_name_et", "  ").click("submit_button").shows("姓名不能为空")
    assertTrue(host.activity is UpdateStudentNameActivity)
    host.activity.onBackPressed()
    host.settle(300).click("student_item_number").until { it is UpdateStudentNumberActivity }
    // An empty number is refused the same way.
    host.type("user_change_name_et", "").click("submit_button").shows("学号不能为空")
    // The stored number is still the seed's "3".
    assertEquals("3", stored("$clazz/studentships", 1)["number"].asString)
  }

  @Test
  fun createsReadsAndEditsAClassNotice() {
    // the class screen shows the notices still in force
    clazzScreen()
    // An expired notice is left off the class screen.
    assertTrue(host.texts().none { it.contains("国庆假期安排") })
    host.clickRow("+ 发布通知").until { it is CreateNoticeActivity }
    host.type("notice_title_edit", "运动会报名").type("notice_content_edit", "周三前向班长报名。").click("发布")
    // The new notice appears on the class screen once published.
    host.until { it is ClazzActivity }.shows("运动会报名")
    // all notices → one → edit it
    host.click("clazz_detail_notices_total").until { it is NoticesListActivity }.shows("国庆假期安排")
    host.clickRow("运动会报名").until { it is NoticesDetailActivity }.shows("周三前向班长报名。")
    // The new notice is the last one stored.
    val id = host.server.store.get("$clazz/notices")!!.asJsonArray.last().asJsonObject["id"].asString
    // Opening the detail records exactly this notice as read by the teacher.
    host.until { host.server.store.get("teacher:notice_reads")?.asJsonArray?.map { it.asString } == listOf(id) } // read: the notice shown
    host.click("编辑").until { it is EditNoticeActivity }
    host.type("notice_title_edit", "运动会报名截止").click("保存").until { it is NoticesListActivity }.shows("运动会报名截止")
    val notices = host.server.store.get("$clazz/notices")!!.asJsonArray.map { it.asJsonObject }
    // Editing only the title keeps the stored content.
    assertEquals("周三前向班长报名。", notices.first { it["title"].asString == "运动会报名截止" }["content"].asString)
  }

  @Test
  fun emptyTitleOrContentIsRefused() {
    clazzScreen().clickRow("+ 发布通知").until { it is CreateNoticeActivity }
    host.type("notice_content_edit", "内容").click("发布")
    // A missing title is refused first, before the content is checked.
    assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast())
    host.type("notice_title_edit", "标题").type("notice_content_edit", " ").click("发布")
    // Content of a single space is refused.
    assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast())
    assertTrue(host.activity is CreateNoticeActivity)
    // Both refusals leave the class's two notices unchanged.
    assertEquals(2, host.server.store.get("$clazz/notices")!!.asJsonArray.size())
  }

  /**
   * A 1000dp-tall screen fits every student row without scrolling.
   */
  @Test @Config(qualifiers = "h1000dp") // the whole class in the student list
  fun createsEditsAndDeletesAClassGroup() {
    teacherTab("teacher_homework").click("workout_publish_button").until { it is ClazzListActivity }
    // Groups are managed from the student-picking step of publishing homework.
    host.shows("七年级1班").click("teachership_clazz_pick_students").click("管理分组").until { it is GroupMainActivity }
    host.shows("第一小组").shows("2 人")
    // a new group: every student starts picked; one is left out
    host.click("新建分组").until { it is GroupCreateActivity }.shows("王小红")
    // Clicking a row toggles it, so this unpicks one of the four, leaving 3.
    host.type("new_group_name_et", "第二小组").clickRow("王小红").click("保存").until { it is GroupMainActivity }
    host.shows("第二小组").shows("3 人")
    // edit: rename and add a member
    host.clickRow("第一小组").until { it is GroupEditActivity }.shows("陈晨")
    // In editing, the same click picks a non-member and adds them to the group's two members.
    host.type("new_group_name_et", "英语小组").clickRow("陈晨").click("保存").until { it is GroupMainActivity }
    host.shows("英语小组")
    val groups = host.server.store.get("$clazz/groups")!!.asJsonArray.map { it.asJsonObject }
    // The renamed group holds studentships 1, 2 and 4, sorted because the stored order is not
    // checked.
    assertEquals(listOf(1L, 2L, 4L), groups.first { it["name"].asString == "英语小组" }["studentships"].asJsonArray.map { it.asJsonObject["id"].asLong }.sorted())
    // delete
    host.clickRow("英语小组").until { it is GroupEditActivity }.click("删除分组").click("确定").until { it is GroupMainActivity }
    host.until { host.texts().none { it.contains("英语小组") } }
    // Only the original group remains after deletion.
    assertEquals(1, host.server.store.get("$clazz/groups")!!.asJsonArray.size())
  }

  @Test @Config(qualifiers = "h1000dp")
  fun groupWithoutNameOrStudentsIsRefused() {
    teacherTab("teacher_homework").click("workout_publish_button").until { it is ClazzListActivity }
    host.shows("七年级1班").click("teachership_clazz_pick_students").click("管理分组").until { it is GroupMainActivity }
    host.click("新建分组").until { it is GroupCreateActivity }.shows("王小红")
    // A missing name is refused in a dialog.
    host.click("保存").shows("分组名不能为空").click("确定")
    // Every student starts picked, so clicking each row unpicks all four.
    listOf("李明", "陈晨", "张伟", "王小红").forEach { host.clickRow(it) }
    host.type("new_group_name_et", "空组").click("保存").shows("学生不能为空")
    // Neither refusal adds a group to the store.
    assertEquals(1, host.server.store.get("$clazz/groups")!!.asJsonArray.size())
  }
}


