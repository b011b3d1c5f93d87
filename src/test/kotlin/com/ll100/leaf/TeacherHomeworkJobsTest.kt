/*
 * Drives the teacher's homework flows through the real activities under Robolectric, with AppHost
 * as the shared driver. Each test may first edit the JSON that host.server.store keeps as strings,
 * then clicks texts or id names, waits with until or settle, and asserts on shown texts, activity
 * fields or the records the screens wrote back to the store. homeworkTab and openHomework give the
 * common entry: main screen, homework tab, a filter tab, then one homework's HomeworkMainActivity.
 * The extensions at the end add list scrolling, paging without animation and popup clicks to
 * AppHost.
 */
package com.ll100.leaf

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.teacher_workout.CheckQuestionActivity
import com.ll100.leaf.ui.teacher_workout.CheckTestPaperActivity
import com.ll100.leaf.ui.teacher_workout.HomeworkMainActivity
import com.ll100.leaf.ui.teacher_workout.RejectSelectAnswerSheetsActivity
import com.ll100.leaf.ui.teacher_workout.RepeatTextActivity
import com.ll100.leaf.ui.teacher_workout.SpeechTextActivity
import com.ll100.leaf.ui.teacher_workout.WorkathonListFragment
import com.ll100.leaf.ui.teacher_workout.RejectWorkathonActivity
import com.ll100.leaf.ui.teacher_workout.ShareCoursewareActivity
import com.ll100.leaf.ui.teacher_workout.ShareWebViewContainerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The teacher's homework jobs (follow, grade, return, share, remind and assign again), from the launcher through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TeacherHomeworkJobsTest {
  /**
   * JUnit 4 builds a new instance for each test, so every test gets its own host and store, and
   * edits made by one test cannot reach another.
   */
  private val host = AppHost()

  /**
   * Runs after each test, pass or fail, so the host is released before the next one starts.
   */
  @After fun close() = host.close()

  /** The teacher signed in before (as StartJobsTest.signedIn), then the app launched onto the homework tab. */
  private fun homeworkTab(): AppHost {
    return host.teacherMain().click("teacher_homework").shows("Unit 1 Section A 测验")
  }

  /** The homework screen of a homework on the tab, loaded. */
  private fun openHomework(name: String, filter: String = "进行中"): AppHost {
    homeworkTab().tab(filter)
    // The row may sit below the visible part of the list; one scroll to the last row is tried only
    // when the name is not already shown.
    if (host.texts().none { it == name }) host.scrollDown()
    // Waiting for "已完成 " makes sure the summary has loaded before a caller switches tabs.
    return host.clickRow(name).until { it is HomeworkMainActivity }.shows("已完成 ")
  }

  @Test
  fun followsHomeworkFromTheTabToSheetsAndQuestions() {
    homeworkTab().shows("已完成 2 / 3")
    host.tab("待批阅").shows("待批阅 2") // the filter the server applies, and the card's unconfirmed count
    host.tab("全部").scrollDown().shows("Unit 1 听力")
    host.tab("进行中").clickRow("Unit 1 Section A 测验").until { it is HomeworkMainActivity }
    // summary: finished, waiting for grading, who has not finished
    host.shows("已完成\n2 / 3").shows("待批阅\n2").shows("王小红")
    host.shows("人，待批改 2 人") // the footer
    // statistics per question → the students by their answer's state
    host.tab("统计").scrollDown("statistics_recycler").shows("作答 2 人, 正确 0 人, 待批改 2 人").clickRow("第 3 题")
    // The activity is matched by its simple name because its class is not imported here.
    host.until { it.javaClass.simpleName == "WorkathonersQuestionStateActivity" }.shows("Write about your school.")
    host.back()
    // detail: each student's paper → the answer sheet in view mode
    host.settle(300).tab("详情").shows("张伟").clickRow("李明")
    host.until { it.javaClass.simpleName == "TestPaperPageActivity" }.shows("Which one means go?")
  }

  @Test
  fun questionStateGroupsSheetsStillProcessing() {
    // The sheets are parsed from the stored string; flatMap keeps references to the same
    // JsonObjects, so the edit on the next lines changes this parsed array.
    val sheets = host.server.store.get("thw:answer_sheets")!!.asJsonArray
    // single fails the test if no input, or more than one, has id 513.
    sheets.flatMap { it.asJsonObject["answer_inputs"].asJsonArray }.single { it.asJsonObject["id"].asLong == 513L }
      .asJsonObject.addProperty("state", "processed") // 张伟's answer, graded and not yet settled
    // Writing the array back as a string is what makes the edit visible to the screens.
    host.server.store.put("thw:answer_sheets", sheets.toString())
    openHomework("Unit 1 Section A 测验").tab("统计").scrollDown("statistics_recycler").clickRow("第 3 题")
    host.on("WorkathonersQuestionStateActivity").shows("处理中")
    // Only these two names are kept from the processing group's texts, so the assertion shows 张伟
    // is in it and 李明 is not.
    assertEquals(listOf("张伟"), host.texts(host.find("workathoner_homework_state_processing")).filter { it == "张伟" || it == "李明" })
  }

  @Test
  fun loadsMoreWorkathonsAtTheEndOfTheList() {
    val list = host.server.store.get("/v3/teachers/workathon_infos")!!.asJsonArray
    // Every added entry is a deep copy of the second seeded one, so changing one copy leaves the
    // template and the others alone.
    val template = list[1].asJsonObject
    (1..10).forEach { day -> // ten older workathons: the first page (10) ends before the last of them
      list.add(template.deepCopy().apply {
        addProperty("id", 1000 + day); addProperty("row_id", "${1000 + day}")
        // The day of month is 20 - day, so day 1 gets 19 and day 10 gets 10: each added entry is
        // published earlier than the one before it.
        getAsJsonObject("workathon").apply { addProperty("id", 1000 + day); addProperty("published_at", "2024-08-%02dT18:00:00+08:00".format(20 - day)) }
      })
    }
    host.server.store.put("/v3/teachers/workathon_infos", list.toString())
    homeworkTab().tab("全部")
    // Only the workathon list inside a pager page that is resumed and visible is kept; single
    // fails if there are none or several.
    val fragment = (host.activity as TeacherMainActivity).supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
      .filterIsInstance<WorkathonListFragment>().single { it.isResumed && it.userVisibleHint }
    host.until { fragment.workathons.size == 10 }
    // Scrolling to the last row triggers the next load; 13 means the three seeded entries plus the
    // ten added ones.
    host.scrollDown().until { fragment.workathons.size == 13 } // the next page, after the last row shown
    // The entry with day 10, id 1010, is expected to end the loaded list.
    assertEquals(1010L, fragment.workathons.last().workathon.id)
  }

  @Test
  fun showsAStudentsReadAloudRecords() {
    openHomework("Unit 1 课文朗读").tab("详情").clickRow("李明").until { it is SpeechTextActivity }
    host.shows("课本朗读").shows("Gina")
    assertEquals(85, (host.activity as SpeechTextActivity).recording!!.accuracy!!.toInt())
    // The first back returns to HomeworkMainActivity and the second to the main screen.
    host.back().back().until { it is TeacherMainActivity }
    host.clickRow("Unit 1 课文跟读").until { it is HomeworkMainActivity }.shows("已完成 ").tab("详情").clickRow("张伟")
    host.until { it is RepeatTextActivity }.shows("课本跟读").shows("Gina")
    assertEquals(70, (host.activity as RepeatTextActivity).recording!!.accuracy!!.toInt())
  }

  @Test
  fun gradesPendingInputsThenConfirms() {
    openHomework("Unit 1 Section A 测验").click("批改").until { it is CheckTestPaperActivity }
    host.shows("2 人待批改").clickRow("第 3 题").until { it is CheckQuestionActivity }
    host.shows("My school is big and beautiful.") // 李明's answer
      .type("check_subjective_score", "8").type("check_subjective_comment", "写得不错").click("下一个")
    host.shows("I like my school.").type("check_subjective_score", "6.5").click("完成批改")
    host.shows("您批改成功 2, 失败 0").click("确定").until { it is CheckTestPaperActivity }
    host.shows("共 0 题待批改")
    host.back().until { it is HomeworkMainActivity }
    // The filter keeps store order, so the assertions below expect input 503 before 513.
    val inputs = sheets().flatMap { it["answer_inputs"].asJsonArray.map { i -> i.asJsonObject } }.filter { it["id"].asLong in listOf(503L, 513L) }
    assertEquals(listOf("8", "6.5"), inputs.map { it["score"].asString })
    assertEquals("写得不错", inputs[0]["comment"].asString)
    // Each sheet's total is expected to change along with the scores given to its inputs.
    assertEquals(listOf("18", "11.5"), sheets().map { it["score"].asString }) // the sheets' scores follow
    host.shows("人，待批改 2 人").click("homework_redo_button") // "批阅": nothing pending, the click confirms
    host.shows("人，待批改 0 人").shows("已批阅")
    // confirmed_at must be a JSON primitive, so a JSON null counts as unconfirmed; papers with no
    // finished_at are not checked.
    assertTrue(papers(201).filter { it["finished_at"].isJsonPrimitive }.all { it["confirmed_at"].isJsonPrimitive })
  }

  @Test
  fun scoreAboveTheInputsWeightIsRefused() {
    openHomework("Unit 1 Section A 测验").click("批改").until { it is CheckTestPaperActivity }
    host.clickRow("第 3 题").until { it is CheckQuestionActivity }.type("check_subjective_score", "12")
    host.shows("不能超过 10 分")
    val check = host.activity as CheckQuestionActivity
    // Every pending score is still null after 12 was typed, because no value was kept for it.
    assertTrue(check.pendingAnswerInputs.values.all { it.score == null }) // not kept
  }

  @Test
  fun returnsASheetForRedo() {
    openHomework("Unit 1 Section A 测验").click("更多").clickInPopup("popup_window_reject").until { it is RejectWorkathonActivity }
    host.click("submit_button")
    // The latest toast is read from Robolectric's shadow.
    assertEquals("您尚未选择任何作业进行退回!", ShadowToast.getTextOfLatestToast()) // an empty selection is refused
    assertTrue(host.activity is RejectWorkathonActivity)
    host.click("student_cell").until { it is RejectSelectAnswerSheetsActivity }.clickRow("张伟").shows("共选择 1 人")
    host.click("student_selected_button").until { it is RejectWorkathonActivity }.shows("1人")
    host.type("reject_remark", "请重新写作文").click("submit_button").until { it is HomeworkMainActivity }
    assertEquals("rejected", sheets().single { it["id"].asLong == 402L }["state"].asString)
    assertEquals("rejected", papers(201).single { it["id"].asLong == 302L }["state"].asString)
    host.settle().tab("详情").shows("已退回") // the grid marks the student's paper as returned
  }

  @Test
  fun sharesResults() {
    openHomework("Unit 1 Section A 测验").click("更多").clickInPopup("popup_window_share").until { it is ShareCoursewareActivity }
    host.shows("37.5%").click("clazz_selected_button").until { it is ShareWebViewContainerActivity }
    val url = (host.activity as ShareWebViewContainerActivity).url
    assertTrue(url, url.contains("/showcases/"))
    host.click("toolbar_menu").shows("七年级1班 · Unit 1 Section A 测验").click("share_copy_button")
    val clipboard = host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text.toString())
  }

  @Test
  fun shareAndRejectAreNotOfferedForListening() {
    openHomework("Unit 1 听力", filter = "全部").click("更多")
    // The popup opened by "更多" is taken from the shadow application.
    val popup = shadowOf(host.app).latestPopupWindow!!.contentView
    assertEquals(View.GONE, popup.findViewById<View>(R.id.share_section).visibility)
    assertEquals(View.GONE, popup.findViewById<View>(R.id.reject_section).visibility)
  }

  @Test
  fun remindsAndAssignsAgain() {
    openHomework("Unit 1 Section A 测验").click("更多").clickInPopup("popup_window_strength").shows("提醒成功").click("确定")
    val reminder = host.server.store.get("thw:reminders")!!.asJsonArray.single().asJsonObject
    assertEquals(listOf(12L), reminder["student_ids"].asJsonArray.map { it.asLong }) // the one who has not finished
    host.click("更多").clickInPopup("popup_window_repeat").until { it.javaClass.simpleName == "PublishMainActivity" }
    host.shows("(Unit 1 My name's Gina)Unit 1 Section A 测验").shows("预估 20 分 0 秒").click("publish_submit_button").click("publish_success_confirm_button")
    val again = host.server.store.get("/v3/teachers/workathon_infos")!!.asJsonArray.last().asJsonObject["workathon"].asJsonObject["homeworks"].asJsonArray.single().asJsonObject
    // The three papers match the three students in "已完成 2 / 3".
    assertEquals(listOf("201", "3"), listOf(again["courseware_id"].asString, again["homework_papers_count"].asString)) // the same courseware, to the students who had it
    host.until { it is HomeworkMainActivity }.back().until { it is TeacherMainActivity }.tab("全部") // loaded again: the new homework shows
    // The homework name has to appear twice: the original row and the one that was assigned again.
    host.until { host.texts().count { it == "Unit 1 Section A 测验" } == 2 }
  }

  /**
   * Both helpers read the store again on each call, so they see what the screens wrote last.
   */
  private fun sheets() = host.server.store.get("thw:answer_sheets")!!.asJsonArray.map { it.asJsonObject }
  private fun papers(homework: Long) = host.server.store.get("thw:homework_papers")!!.asJsonArray.map { it.asJsonObject }.filter { it["homework_id"].asLong == homework }
}


/** Scrolls the shown list with that id name (the homework list by default) to its last row. */
private fun AppHost.scrollDown(id: String = "list"): AppHost {
  // A RecyclerView is kept only if it is shown, has this id name and has its left edge inside the
  // root's width. Pager pages off screen start at x >= width and are skipped; for example, page 1
  // of a full-width pager sits at x = width.
  windows().flatMap { views(it) }.filterIsInstance<RecyclerView>().filter { list ->
    list.isShown && list.resources.getResourceEntryName(list.id) == id && IntArray(2).also { list.getLocationOnScreen(it) }[0] in 0 until list.rootView.width
  }.forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }
  // The pause gives the list time to bind the rows it scrolled to, or to start a load.
  return settle(500)
}

/** Shows the page titled [title] of the shown pager with tabs (without the animation, which never ends here). */
private fun AppHost.tab(title: String): AppHost {
  // The first shown pager that has a page with this title is used; first throws if there is none.
  val pager = windows().flatMap { views(it) }.filterIsInstance<ViewPager>().filter { it.isShown }
    .first { p -> (0 until p.adapter!!.count).any { p.adapter!!.getPageTitle(it) == title } }
  // The animation is turned off with false, so the page changes at once.
  pager.setCurrentItem((0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == title }, false)
  return settle(300)
}


/** Clicks the view with that id name in the shown popup window (HomeworkMainActivity's "更多"). */
private fun AppHost.clickInPopup(id: String): AppHost {
  val popup = shadowOf(app).latestPopupWindow!!
  // id > 0 skips views without an id, since getResourceEntryName needs a real resource id.
  val view = views(popup.contentView).first { it.id > 0 && it.resources.getResourceEntryName(it.id) == id }
  // performClick runs the view's click listener directly, without a touch event.
  view.performClick()
  return settle(300)
}
