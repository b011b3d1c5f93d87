/*
 * Runs the student's homework jobs from the launcher against StandInServer through AppHost. The
 * jobs are a test paper answered page by page, then scored, revised and redone; an unpaid student
 * refused; a draft kept on leaving; a stale sheet token refused; and listening and reading
 * homework submitted. Each test seeds the server's store first: a subscription for a paid student,
 * or a rewritten sheet token. It then taps through the screens and reads the outcome from the
 * shown texts and from the server's store keys for sheets, records and quizzes. The private
 * helpers at the end find rows, pages, options and popup views by walking view trees.
 */
package com.ll100.leaf

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamResultActivity
import com.ll100.leaf.ui.common.testable.HomeworkAnswerActivity
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionPageFragment
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TextAreaView
import com.ll100.leaf.ui.student_workout.ListenTextActivity
import com.ll100.leaf.ui.student_workout.ListenTextTestingActivity
import com.ll100.leaf.ui.student_workout.ReferenceActivity
import com.ll100.leaf.ui.student_workout.ReferenceTestingActivity
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.ui.student_workout.TestPaperRevisingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The student's homework jobs (test paper, listening, reading), from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StudentHomeworkJobsTest {
  /**
   * JUnit makes a new instance per test, so each test has its own host.
   */
  private val host = AppHost()

  /** Errors the screens report (alertError logs them) are printed with their stack, to tell a failing step. */
  private val errors = object : timber.log.Timber.Tree() {
    // Only log calls carrying a throwable print anything; plain messages are dropped.
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (t != null) t.printStackTrace() }
  }.also { timber.log.Timber.plant(it) }

  /**
   * Timber's trees are global, so this tree is uprooted before the host closes; otherwise its
   * printing would carry into later tests.
   */
  @After fun close() { timber.log.Timber.uproot(errors); host.close() }

  @Test
  fun testPaperHomeworkIsAnsweredPageByPageSubmittedScoredAndRedone() {
    // paid = true adds the subscription before signIn; the homework opens on TestPaperActivity.
    host.signedInStudent(paid = true).homeworkTab().openHomework("Unit 1 单元测试").until { it is TestPaperActivity }
    host.shows("开始答题").click("homework_start_button").until { it is TestPaperPageActivity }
    host.shows("Which word means go in the past?")
    // page(0) waits until the first question page's fragment has a view before its option is
    // found.
    host.page(0).option("B").performClick()
    // The second page holds exactly one input box; single() fails if the paper's layout changes.
    host.turnTo(1).page(1).inputLayout.all<EditText>().single().setText("went")
    host.turnTo(2).page(2).view!!.all<TextAreaView>().single().textArea.setText("It is big.")
    host.turnTo(3).shows("What does Tom like?").page(3).option("B").performClick() // the suite's answer is A
    // All 4 questions answered, so the preview page offers submission.
    host.turnTo(4).shows("共 4 题, 已作答 4 题, 请提交答案").click("testable_preview_submit_button")

    // the stand-in scored the sheet from the paper's correct inputs: 10 + 10 of 40, the text area waits for the teacher
    host.until { it is TestPaperActivity }.shows("满分 40 分")
    // 2 correct inputs of 10 points give 20 of 40; 2 of 4 correct is 50%; 1 wrong, 1 waiting for
    // the teacher.
    assertEquals(listOf("20 分", "正确率 50%", "错题 1 道", "1 道题等待老师批改"),
      listOf("score_report_score", "score_report_accuracy", "score_report_wrong_count", "score_report_pending_count").map { host.textOf(it) })
    // Maps each answer input's question_input_id to the state the server gave it.
    val states = host.sheet()["answer_inputs"].asJsonArray.associate { it.asJsonObject["question_input_id"].asLong to it.asJsonObject["state"].asString }
    // The ids 11, 21, 31 and 41 belong to pages 0 to 3 in order, so 41 is the B chosen on the last
    // page.
    assertEquals(mapOf(11L to "correct", 21L to "correct", 31L to "pending", 41L to "wrong"), states)
    host.click("score_report_confirm_button").until { it is StudentMainActivity }
    // The homework tab's row must show the finished state once the main screen is back.
    host.until { host.stateOf("Unit 1 单元测试") == "已完成" }

    // the wrong question is corrected (订正): the stand-in grades the new answer and the item is revised
    host.openHomework("Unit 1 单元测试").until { it is TestPaperActivity }.shows("有 1 道错题待订正 (共 1 道), 点击开始订正")
    host.click("homework_test_paper_revision").until { it is TestPaperRevisingActivity }
    // The wrong question on page 3 is answered again with A, the right answer.
    host.turnTo(3).page(3).option("A").performClick()
    host.click("提交订正").until { it is TestPaperActivity }
    // Waits until the revision prompt is no longer visible on the paper screen.
    host.until { (it as TestPaperActivity).revisionView.visibility != View.VISIBLE }
    assertEquals("revised", host.sheet()["revision_items"].asJsonArray.single().asJsonObject["state"].asString)

    // a finished paper offers redo of its wrong question (a member's feature) in a new quiz
    host.shows("强化").click("强化").popupClick("popup_window_repeat")
    host.until { it is ExamPageActivity }.shows("What does Tom like?").page(0).option("A").performClick()
    // The quiz has one question, so its submit page sits at position 1.
    host.turnTo(1).shows("请提交答案").click("testable_preview_submit_button").until { it is ExamResultActivity }.shows("练习已提交").shows("共 1 题")
    assertEquals(10, host.server.store.get("sst:quizzes")!!.asJsonArray.last().asJsonObject["score"].asInt) // A is right: 10 of 10
  }

  @Test
  fun unpaidStudentGetsTheSubscribeDialogInsteadOfThePaper() {
    // Without the subscription, starting must show the membership dialog instead.
    host.signedInStudent(paid = false).homeworkTab().openHomework("Unit 1 单元测试").until { it is TestPaperActivity }
    host.shows("开始答题").click("homework_start_button").shows("完成该作业需要开通会员")
    assertTrue(host.activity is TestPaperActivity)
    // No answer sheet was created on the server, so the refusal happens before the paper starts.
    assertTrue(host.server.store.get("shw:answer_sheets")!!.asJsonArray.isEmpty)
  }

  @Test
  fun leftPaperKeepsItsTapedDraftAndContinues() {
    host.signedInStudent(paid = true).homeworkTab().openHomework("Unit 1 单元测试").until { it is TestPaperActivity }
    host.shows("开始答题").click("homework_start_button").until { it is TestPaperPageActivity }
    host.shows("Which word means go in the past?").page(0).option("A").performClick()
    // The color an option's text takes when that option is chosen.
    val chosen = host.app.getColor(R.color.select_circle_color)
    // Exactly one option, A, is drawn in the chosen color after the tap.
    assertEquals(listOf("A"), host.page(0).view!!.all<OptionView>().filter { it.optionTextView.currentTextColor == chosen }.map { it.optionTextView.text })
    host.turnTo(1).shows("Yesterday I") // leaving the page tapes its answers to the stand-in
    // Input 11 is page 0's question; the server already holds its answer before the paper is left.
    assertEquals("A", host.sheet()["answer_inputs"].asJsonArray.first { it.asJsonObject["question_input_id"].asLong == 11L }.asJsonObject["answer_text"].asString)
    host.activity.onBackPressed()
    // The confirm dialog closes the paper and returns to its preview.
    host.settle(300).click("确定").until { it is TestPaperActivity }
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown) // the closed paper's speech engine
    // Continuing resumes from the kept draft, 1 of 4 answered.
    host.shows("继续答题").click("homework_start_button").shows("您已完成 1 / 4 答题")
  }

  @Test
  fun staleSheetTokenIsRefusedAndThePaperCloses() {
    host.signedInStudent(paid = true).homeworkTab().openHomework("Unit 1 单元测试").until { it is TestPaperActivity }
    host.shows("开始答题").click("homework_start_button").until { it is TestPaperPageActivity }
    // the sheet was started again elsewhere: the stand-in knows it under a new token and refuses the old one (409)
    val sheets = host.server.store.get("shw:answer_sheets")!!.asJsonArray.apply { last().asJsonObject.addProperty("token", "restarted") }
    host.server.store.put("shw:answer_sheets", sheets.toString())
    host.shows("Which word means go in the past?").page(0).option("A").performClick()
    // Leaving the page triggers the save; its refusal shows the message, and confirming closes the
    // paper.
    host.turnTo(1).shows("请不要重复提交数据, 请退出刷新.").click("确定").until { it is TestPaperActivity }
    // The refused save stored nothing, so every answer text is still null.
    assertTrue(host.sheet()["answer_inputs"].asJsonArray.all { it.asJsonObject["answer_text"].isJsonNull })
  }

  @Test
  fun listeningHomeworkPlaysTheStandInAudioAndIsSubmitted() {
    host.signedInStudent(paid = true).homeworkTab().openHomework("Unit 1 Section A 1b").until { it is ListenTextActivity }
    host.shows("Tom: I like apples.").click("homework_start_button").until { it is ListenTextTestingActivity }
    // The larger argument to until gives the audio time to play to its end before the submit
    // prompt shows.
    host.click("homework_audio_control").until(30) { host.texts().contains("请点击按钮提交成绩") } // played to its end
    host.click("homework_audio_control").until { it is ListenTextActivity }.shows("完成")
    val record = host.server.store.get("shw:records")!!.asJsonArray.single().asJsonObject
    // The record must be finished and show some played time.
    assertTrue(record["finished"].asBoolean && record["played_time"].asDouble > 0)
    host.activity.onBackPressed()
    // Back on the main screen, the row turns to the finished state.
    host.until { it is StudentMainActivity }.until { host.stateOf("Unit 1 Section A 1b") == "已完成" }
  }

  @Test
  fun readingHomeworkIsReadAndSubmitted() {
    host.signedInStudent(paid = true).homeworkTab().openHomework("Unit 1 Reading").until { it is ReferenceActivity }
    host.shows("My name is Gina.").click("homework_start_button").until { it is ReferenceTestingActivity }
    host.click("homework_audio_control").until(30) { host.texts().contains("请点击按钮提交成绩") }
    host.click("homework_audio_control").shows("是否提交作业？").click("确定").until { it is ReferenceActivity }.shows("完成")
    // Exactly one record exists and it is marked finished.
    assertTrue(host.server.store.get("shw:records")!!.asJsonArray.single().asJsonObject["finished"].asBoolean)
    host.activity.onBackPressed()
    host.until { it is StudentMainActivity }.until { host.stateOf("Unit 1 Reading") == "已完成" }
  }

  // region host helpers

  private fun AppHost.signedInStudent(paid: Boolean): AppHost {
    // The subscription is written into the account the server returns for the student, before
    // signIn, so the signed-in account already holds it.
    if (paid) {
      val account = server.store.get("student:/v3/account")!!.asJsonObject
      account.add("subscriptions", com.google.gson.JsonParser.parseString(
        """[{"id": 1, "user_id": 1, "ticket_code": "english", "is_trial": false, "expired_on": "2099-12-31T00:00:00+08:00"}]"""))
      server.store.put("student:/v3/account", account.toString())
    }
    // Stores the student as signed in; the screens start only with launch in homeworkTab.
    signIn("student", "student-pass")
    return this
  }

  /**
   * Launches, waits for the first tab's text, then opens the homework tab and waits for its first
   * row.
   */
  private fun AppHost.homeworkTab(): AppHost = launch().until { it is StudentMainActivity }.shows("七年级英语").click("student_homework").shows("Unit 1 单元测试")

  /** Taps the homework row named [name] (the row takes the tap, not its texts). */
  private fun AppHost.openHomework(name: String): AppHost {
    // The row's text views take no clicks, so the walk climbs parents until a view has a click
    // listener; with none, a cast of a non-View parent fails.
    var view = find(name)
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    // Gives the tap 300 ms to open the next screen.
    return settle(300)
  }


  /** Shows the paper's page at [position] (the pager's smooth scroll never ends under the host). */
  private fun AppHost.turnTo(position: Int): AppHost {
    (activity as HomeworkAnswerActivity).viewPager.setCurrentItem(position, false)
    // The new page gets 300 ms to lay out before it is read.
    return settle(300)
  }

  private fun AppHost.textOf(id: String) = (find(id) as TextView).text.toString()

  /** The state text of the homework row named [name] in the homework tab. */
  private fun AppHost.stateOf(name: String): String {
    // Climbs to the clickable row as openHomework does, so the state text is searched only within
    // that row.
    var row = find(name)
    while (!row.hasOnClickListeners()) row = row.parent as View
    // id > 0 skips views without an id, for which getResourceEntryName would throw.
    return (views(row).first { it.id > 0 && it.resources.getResourceEntryName(it.id) == "student_homework_state_text" } as TextView).text.toString()
  }

  /** The last answer sheet the stand-in holds. */
  private fun AppHost.sheet(): JsonObject = server.store.get("shw:answer_sheets")!!.asJsonArray.last().asJsonObject

  private fun AppHost.page(position: Int): QuestionPageFragment {
    val activity = activity as androidx.fragment.app.FragmentActivity
    // Fragments are made lazily as pages turn, so this waits for the one at the position to have
    // its view.
    until { activity.supportFragmentManager.fragments.filterIsInstance<QuestionPageFragment>().any { it.position == position && it.view != null } }
    // single() fails if more than one fragment claims the same position.
    return activity.supportFragmentManager.fragments.filterIsInstance<QuestionPageFragment>().single { it.position == position }
  }

  /**
   * Options are matched by their letter text; exactly one per page must carry it.
   */
  private fun QuestionPageFragment.option(value: String) = view!!.all<OptionView>().single { it.optionTextView.text == value }

  /** Clicks the view of that id name in the popup window shown last. */
  private fun AppHost.popupClick(id: String): AppHost {
    // The !! fails the test when no popup has been shown.
    val popup = shadowOf(app).latestPopupWindow!!
    // The first view in the popup's tree whose resource name matches is clicked.
    views(popup.contentView).first { it.id > 0 && it.resources.getResourceEntryName(it.id) == id }.performClick()
    return settle(300)
  }

  /**
   * Includes the view itself as well as every view below it.
   */
  private inline fun <reified T : View> View.all(): List<T> = descendants(this).filterIsInstance<T>()

  /**
   * Depth first: each view comes before its children, and children in child-index order.
   */
  private fun descendants(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

  // endregion
}
