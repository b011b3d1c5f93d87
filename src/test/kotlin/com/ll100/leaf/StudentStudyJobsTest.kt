/*
 * Drives the student app through its real screens under Robolectric, one fresh AppHost per test,
 * and checks both what the screens show and what lands in the server's store. Tests that need
 * other data edit the store before student() launches the app. They then read keys such as
 * "student:notice_reads", "sst:quizzes" or "sst:speakable_records" afterwards to see what the app
 * sent. Each AppHost helper returns the host, so a test reads as one left-to-right chain of
 * clicks, waits and checks. Most of them settle after acting, so the next step sees the updated
 * screen. The errorbag tests share answerAndSubmit and quiz(): they fill the exam page by page,
 * submit, and then inspect the last quiz the server stored.
 */
package com.ll100.leaf

import com.google.gson.JsonObject
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamResultActivity
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionPageFragment
import com.ll100.leaf.ui.student_errorbag.RecordPageActivity
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity
import com.ll100.leaf.ui.student_me.MemberInfoActivity
import com.ll100.leaf.ui.student_taught.ListenTextActivity
import com.ll100.leaf.ui.student_taught.ReferenceActivity
import com.ll100.leaf.ui.student_taught.RepeatTextActivity
import com.ll100.leaf.ui.student_taught.RepeatTextTestingActivity
import com.ll100.leaf.ui.student_taught.SpeakableRecordListHistoryActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.NoticesListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The student study jobs (self-study, wrong questions, practice papers, notices, membership), from the launcher through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StudentStudyJobsTest {
  /**
   * JUnit makes a new test-class instance for every test method, so each test gets its own host.
   */
  private val host = AppHost()

  /**
   * Runs after every test, whether it passed or failed.
   */
  @After fun close() = host.close()

  /** Launches logged in as the stand-in's student (token and account stored as the login screen stores them). */
  private fun AppHost.student(): AppHost {
    // Sign-in must come before launch, so the launcher opens on the student main screen rather
    // than the login screen.
    signIn("student", "student-pass")
    return launch().until { it is StudentMainActivity }
  }


  /**
   * first throws if no StudentMainActivity is shown; getBadge returns null once the badge has been
   * removed, which the last notice test relies on.
   */
  private fun AppHost.meBadge() = (shown.first { it is StudentMainActivity } as StudentMainActivity).bottomNavigationView.getBadge(R.id.student_me)

  /** The class's notices (the teacher's list, one for the class) still in force. */
  private fun classNotices(): List<JsonObject> = host.server.store.get("/v3/teachers/clazzes/1/notices")!!.asJsonArray.map { it.asJsonObject }
    .filter { java.time.OffsetDateTime.parse(it["expired_at"].asString).isAfter(java.time.OffsetDateTime.now()) }

  /**
   * The unread count is taken from the store before launch, counting only notices not yet expired.
   */
  @Test
  fun classNoticeIsReadAndTheUnreadBadgeFalls() {
    val notice = classNotices().first()
    // classNotices re-reads and re-filters the store on each call, so both values come from the
    // same seed.
    val unread = classNotices().size
    // With, say, 3 unread notices the "我的" tab shows "3 条未读".
    host.student().click("student_me").shows("$unread 条未读")
    assertNotNull(host.meBadge())
    // The class screen lists the notice by title, before it has been read.
    host.click("student_me_clazz_layout").until { it is ClazzActivity }.shows(notice["title"].asString)
    host.activity.onBackPressed()
    // settle lets the back navigation finish before the next click looks for its view.
    host.settle().click("student_me_notices_layout").until { it is NoticesListActivity }.tap(notice["title"].asString)
    host.until { it is NoticesDetailActivity }.shows(notice["content"].asString)
    // Opening the detail records the read; ids are compared as strings, so a numeric id 5 matches
    // "5".
    assertTrue(host.server.store.get("student:notice_reads")!!.asJsonArray.any { it.asString == notice["id"].asString })
    host.activity.onBackPressed()
    host.settle().until { it is NoticesListActivity }.activity.onBackPressed()
    host.settle().until { it is StudentMainActivity }
    // Reading one notice lowers the count by one (3 becomes "2 条未读"). With a single notice, the
    // text view is hidden and the badge is removed instead.
    if (unread > 1) host.shows("${unread - 1} 条未读") else {
      host.until { it.findViewById<android.view.View>(R.id.student_me_unread_text).visibility == android.view.View.GONE }
      assertNull(host.meBadge())
    }
  }

  @Test
  fun modalUnreadNoticeOpensTheDialogOnceAndItsButtonMarksItRead() {
    // Appends a modal notice with id 900 and an expiry far ahead, so the expiry filter keeps it.
    val notices = host.server.store.get("/v3/teachers/clazzes/1/notices")!!.asJsonArray
    notices.add(com.google.gson.JsonParser.parseString("""{"id": 900, "category": "clazz", "category_text": "班级通知", "title": "期中考试安排",
      "content": "期中考试下周一开始。", "publisher_name": "王芳", "published_at": "2024-10-20T08:00:00+08:00",
      "expired_at": "2099-12-31T23:59:59+08:00", "modal": true}"""))
    // Writes the changed array back as text, because the app reads this key from the store.
    host.server.store.put("/v3/teachers/clazzes/1/notices", notices.toString())
    // The modal notice's dialog opens on launch, showing its content.
    host.student().shows("期中考试下周一开始。")
    host.click("notice_dialog_dismiss_button")
    // The dialog's button alone records the notice as read.
    assertTrue(host.server.store.get("student:notice_reads")!!.asJsonArray.any { it.asString == "900" })
    host.activity.finish()
    // Finishing and relaunching yields a second StudentMainActivity in shown; counting to 2 is how
    // the wait detects the new one.
    host.settle().launch().until { host.shown.count { it is StudentMainActivity } == 2 }.settle()
    // The second launch must not open the dialog again.
    assertFalse(host.texts().any { it.contains("期中考试下周一开始。") }) // read: not shown again
  }

  @Test
  fun memberInfoListsOrdersButPendingOnesAndNoSubscription() {
    // With no subscription in the seed, the "我的" tab reads "未开通会员".
    host.student().click("student_me").shows("未开通会员").click("student_me_member_layout").until { it is MemberInfoActivity }
    // A cancelled order is still listed, with its order number and state.
    host.shows("订单号: O202409010001").shows("已取消").shows("暂未开通会员")
    assertFalse(host.texts().any { it.contains("O202409020002") }) // pending: left out by the request
  }

  @Test
  fun paidSubscriptionPutByTheTestShows() {
    // Adds a paid, non-trial english subscription to the stored account before launch.
    val account = host.server.store.get("student:/v3/account")!!.asJsonObject
    account.add("subscriptions", com.google.gson.JsonParser.parseString("""[{"id": 1, "user_id": 1, "ticket_code": "english", "is_trial": false,
      "expired_on": "2099-06-30T00:00:00+08:00"}]"""))
    host.server.store.put("student:/v3/account", account.toString())
    // The member text is polled until it reads "会员", since the account arrives after the tab is
    // drawn.
    host.student().click("student_me").until { (host.find("student_me_member_text") as android.widget.TextView).text == "会员" }.click("student_me_member_layout").until { it is MemberInfoActivity }
    host.shows("有效期至 2099")
    // With a subscription present, the "no subscription" layout is hidden.
    assertEquals(android.view.View.GONE, host.activity.findViewById<android.view.View>(R.id.student_container_without_subscriptions_layout).visibility)
  }

  // region errorbag

  private fun errorbag(): List<JsonObject> = host.server.store.get("sst:errorbag_records")!!.asJsonArray.map { it.asJsonObject }

  /**
   * The last stored quiz is the one the app submitted most recently in this test.
   */
  private fun quiz(): JsonObject = host.server.store.get("sst:quizzes")!!.asJsonArray.last().asJsonObject

  /**
   * Opening the errorbag tab waits for a unit heading, so the record lists have loaded.
   */
  private fun AppHost.errorbagTab() = student().click("student_errorbag").shows("Unit 1 My name's Gina")

  /** Scrolls the shown lists row by row until a row with [text] is on the screen. */
  private fun AppHost.scrollTo(text: String): AppHost {
    // Only lists on screen are searched. For each, the text is checked before every scroll to row
    // 0, 1, 2 and so on, so a text already visible needs no scrolling.
    views(activity.window.decorView).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().filter { it.isShown }.forEach { list ->
      for (row in 0 until (list.adapter?.itemCount ?: 0)) {
        // Returns as soon as any shown text contains the wanted text, which may be in a different
        // list from the one being scrolled.
        if (texts().any { it.contains(text) }) return this
        list.scrollToPosition(row)
        // A short settle lets the list lay out the newly scrolled row before the next check.
        settle(100)
      }
    }
    // When no scroll exposes the text, shows waits for it and fails with its own message.
    return shows(text)
  }

  /** Clicks the view of that id name in the popup window shown last. */
  private fun AppHost.popupClick(id: String): AppHost {
    // Throws when no popup has been shown.
    val popup = shadowOf(app).latestPopupWindow!!
    // id > 0 skips views without an id (NO_ID is -1), which have no entry name to look up.
    views(popup.contentView).first { it.id > 0 && it.resources.getResourceEntryName(it.id) == id }.performClick()
    return settle(300)
  }

  private fun AppHost.examPage(position: Int): QuestionPageFragment {
    val exam = activity as ExamPageActivity
    // The pager creates page fragments lazily, so this waits until the fragment for that position
    // exists and has a view.
    until { exam.supportFragmentManager.fragments.filterIsInstance<QuestionPageFragment>().any { it.position == position && it.view != null } }
    // single throws if two fragments claim the same position.
    return exam.supportFragmentManager.fragments.filterIsInstance<QuestionPageFragment>().single { it.position == position }
  }

  /**
   * host is qualified because inside a Fragment extension the bare name resolves to Fragment's own
   * getHost().
   */
  private fun QuestionPageFragment.edits() = this@StudentStudyJobsTest.host.views(view!!).filterIsInstance<android.widget.EditText>()

  /** Answers the exam's one-blank pages with [answers] in turn and submits it. */
  private fun AppHost.answerAndSubmit(vararg answers: String): AppHost {
    // Each answer goes into its page's only EditText, then "下一页" advances. With two answers, pages
    // 0 and 1 are filled and the pager moves on to the submit page.
    answers.forEachIndexed { i, answer -> examPage(i).edits().single().setText(answer); click("下一页") }
    // the submit page (the pager's last), found by id: Robolectric may leave the pager's scroll to it unfinished
    until { it.findViewById<android.widget.TextView>(R.id.testable_preview_message)?.text?.contains("请提交答案") == true }
    // The button is clicked directly because the pager may still be between pages.
    activity.findViewById<android.view.View>(R.id.testable_preview_submit_button).performClick()
    // The result screen's "练习已提交" confirms that the submission reached the server.
    return settle(300).until { it is ExamResultActivity }.shows("练习已提交")
  }

  @Test
  fun wrongQuestionOfACategoryIsReviewedRedoneAndScored() {
    // The category row opens the first wrong record of that category.
    host.errorbagTab().scrollTo("一般现在时").tap("一般现在时").until { it is RecordPageActivity }.shows("He ___ to school every day.")
    // Both option texts are listed in order, A then B.
    assertEquals(listOf("A", "B"), host.views(host.activity.window.decorView).filterIsInstance<OptionView>().map { it.optionTextView.text.toString() }) // every option
    host.activity.onBackPressed()
    // Rows are grouped by unit, then courseware, then category, so the courseware heading is
    // scrolled to before its category.
    host.settle().scrollTo("Unit 1 语法练习").scrollTo("单词拼写") // by unit, courseware and category
    host.tap("单词拼写").until { it is RecordPageActivity }.shows("星期一:").tap("打开题目详解").shows("Monday") // page 0: the first record, its right answer
    (host.activity as RecordPageActivity).viewPager.setCurrentItem(1, false)
    host.settle().shows("星期二:") // page 1: the category's second record
    // "重做" from the more popup builds a quiz from the category's records and opens it at its first
    // question.
    host.click("更多").popupClick("popup_window_repeat").until { it is ExamPageActivity }.shows("星期一:")
    // The quiz holds the category's two record questions, 503 then 504.
    assertEquals(listOf(503L, 504L), quiz()["quiz"].asJsonObject["questions"].asJsonArray.map { it.asJsonObject["id"].asLong })
    host.answerAndSubmit("Monday", "Tuesday")
    // Both answers match their right answers, so both inputs are stored as correct.
    assertEquals(listOf("correct", "correct"), quiz()["answer_inputs"].asJsonArray.map { it.asJsonObject["state"].asString })
    // The stored score for these two correct answers is 20.
    assertEquals(20, quiz()["score"].asInt)
  }

  @Test
  fun removedRecordLeavesTheErrorbagAndItsStats() {
    // This unit holds one record; removing it should empty the unit.
    host.errorbagTab().tap("Unit 2 This is my sister").until { it is RecordPageActivity }.shows("星期一:")
    host.click("移出错题本").click("确定").shows("已移出错题本")
    // Question 503 is gone; the rest keep their order: 501, 502, 504.
    assertEquals(listOf(501L, 502L, 504L), errorbag().map { it["question"].asJsonObject["id"].asLong })
    host.activity.onBackPressed()
    // Waits on both conditions, so the check runs on the reloaded main screen.
    host.settle().until { it is StudentMainActivity && host.texts().none { t -> t == "Unit 2 This is my sister" } }.shows("Unit 1 My name's Gina")
  }

  @Test
  fun strengthenAddsSimilarQuestionsOfTheCategory() {
    host.errorbagTab().scrollTo("单词拼写").tap("单词拼写").until { it is RecordPageActivity }.shows("星期一:")
    // "强化" builds a quiz of the category's records plus a similar question.
    host.click("更多").popupClick("popup_window_strength").until { it is ExamPageActivity }.shows("星期一:")
    // 602 is appended after the category's own 503 and 504.
    assertEquals(listOf(503L, 504L, 602L), quiz()["quiz"].asJsonObject["questions"].asJsonArray.map { it.asJsonObject["id"].asLong })
    host.answerAndSubmit("Monday", "Tuesday", "Fri")
    // "Fri" does not match the third question's answer, so only that input is stored as wrong.
    assertEquals(listOf("correct", "correct", "wrong"), quiz()["answer_inputs"].asJsonArray.map { it.asJsonObject["state"].asString })
  }

  @Test
  fun practicePaperIsBuiltFromTheChosenCoursewares() {
    host.errorbagTab().click("重做错题").until { it is SelectQuestionContainerActivity }
    // Page 1 of the pager lists the coursewares to choose from.
    val pager = host.activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.errorbag_viewpager)
    pager.setCurrentItem(1, false)
    host.settle().shows("Unit 2 词汇练习").tap("Unit 2 词汇练习").click("开始重做").until { it is ExamPageActivity }.shows("星期一:")
    // Choosing one courseware yields a quiz of its single record, question 503.
    assertEquals(listOf(503L), quiz()["quiz"].asJsonObject["questions"].asJsonArray.map { it.asJsonObject["id"].asLong })
    host.answerAndSubmit("Tuesday")
    // 503 asks for 星期一, so the answer "Tuesday" is stored as wrong.
    assertEquals(listOf("wrong"), quiz()["answer_inputs"].asJsonArray.map { it.asJsonObject["state"].asString })
  }

  @Test
  fun nothingChosenIsRefused() {
    host.errorbagTab().click("错题强化").until { it is SelectQuestionContainerActivity }.shows("Unit 1 My name's Gina")
    // Nothing has been picked before starting.
    host.click("开始强化")
    assertEquals("尚未选择题目", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    assertTrue(host.activity is SelectQuestionContainerActivity)
    // The refusal happens before any request, so the quiz list stays empty.
    assertTrue(host.server.store.get("sst:quizzes")!!.asJsonArray.isEmpty)
  }

  // endregion

  // region self-study

  /** Clicks the view with that text (or id name), or the nearest parent that takes clicks (a list row). */
  private fun AppHost.tap(text: String): AppHost {
    // find throws if no view has that text or id name.
    var view: android.view.View = find(text)
    // Walks up parents until one has a click listener. If none has one, it stops at the root view,
    // whose parent is not a View, and the click there has no effect.
    while (!view.hasOnClickListeners() && view.parent is android.view.View) view = view.parent as android.view.View
    view.performClick()
    // Settling 300 ms gives the started screen time to appear.
    return settle(300)
  }

  /**
   * Subject, then unit, then waits for the unit's courseware list.
   */
  private fun AppHost.coursewares() = student().shows("七年级英语").tap("七年级英语").shows("Unit 1 My name's Gina")
    .tap("Unit 1 My name's Gina").shows("Unit 1 自学跟读 1c")

  @Test
  fun selfStudyListensReadsAndTheUnpaidRepeatAfterLeadsToTheSubscribeDialog() {
    // The listening text shows together with the audio panel.
    host.coursewares().tap("Unit 1 自学听力 1a").until { it is ListenTextActivity }.shows("Cindy: Hello! I'm Cindy.")
    assertEquals(android.view.View.VISIBLE, host.find("audio_panel").visibility)
    host.activity.onBackPressed()
    host.settle().tap("Unit 1 自学阅读 2b").until { it is ReferenceActivity }.shows("My name is Mary. I'm twelve.")
    // Without a subscription, the reading text opens but its practice shows the members-only
    // notice.
    host.shows("该功能需开通会员后使用") // the reading is open, its practice is for members
    host.activity.onBackPressed()
    host.settle().tap("Unit 1 自学跟读 1c").until { it is RepeatTextActivity }.shows("该功能需开通会员后使用")
    // Without a subscription, the repeat-after start button stays disabled.
    assertFalse((host.activity as RepeatTextActivity).startSection.startButton.isEnabled)
    // "开通会员" opens a dialog whose "我的会员" button leads to the membership screen.
    host.click("开通会员").shows("使用该功能需要开通会员").click("我的会员").until { it is MemberInfoActivity }
  }

  /** A voiced microphone: a 220 Hz tone at 16 kHz. */
  private val voice = object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
    // t counts samples read so far; both read methods advance it, so the tone continues across
    // reads.
    private var t = 0
    // sin(2π·220·t/16000)·8000 gives samples between -8000 and 8000, one period every 16000/220 ≈
    // 72.7 samples.
    private fun sample() = (Math.sin(2 * Math.PI * 220 * t++ / 16_000) * 8000).toInt()
    override fun readInShortArray(a: ShortArray, o: Int, n: Int, b: Boolean): Int { for (i in 0 until n) a[o + i] = sample().toShort(); return n }
    override fun readInByteArray(a: ByteArray, o: Int, n: Int, b: Boolean): Int {
      // Writes each sample as two bytes, low byte first (little-endian 16-bit PCM).
      for (i in 0 until n / 2) sample().let { a[o + 2 * i] = it.toByte(); a[o + 2 * i + 1] = (it shr 8).toByte() }
      // Rounds n down to whole samples: n = 5 writes two samples and returns 4.
      return n / 2 * 2
    }
  }

  /** A membership for english in force, put by the test (the stand-in's seed holds none). */
  private fun paid() {
    // The account key is read, extended and written back before launch, as in
    // paidSubscriptionPutByTheTestShows.
    val account = host.server.store.get("student:/v3/account")!!.asJsonObject
    account.add("subscriptions", com.google.gson.JsonParser.parseString("""[{"id": 1, "user_id": 1, "ticket_code": "english", "is_trial": false,
      "expired_on": "2099-06-30T00:00:00+08:00"}]"""))
    host.server.store.put("student:/v3/account", account.toString())
  }

  @Test
  fun repeatAfterIsRecordedScoredSavedAndListedInTheHistory() {
    // Order matters: membership, permission and audio source are all set before the recording
    // screen starts.
    paid()
    shadowOf(host.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    // Every AudioRecord the app opens reads the tone above.
    org.robolectric.shadows.ShadowAudioRecord.setSourceProvider { _: android.media.AudioRecord -> voice } // the student reads aloud: a voiced tone
    host.coursewares().tap("Unit 1 自学跟读 1c").until { it is RepeatTextActivity }.shows("Hello! I'm Cindy.")
    // The start button opens the practice screen, and the control button begins it.
    host.click("homework_start_button").until { it is RepeatTextTestingActivity }.shows("点击按钮开始作业").click("evaluator_control_button")
    // the text is played, then each sentence played, recorded and scored by the evaluator stand-in, in turn
    val steps = setOf("跳过播放", "已读完, 下一句", "已读完", "开始下一句", "预览成绩")
    var turns = 0
    while (host.texts().none { it == "提交成绩" }) {
      // Sixty turns bounds the loop; on failure the message carries the view tree.
      check(turns++ < 60) { "the practice never ended:\n" + host.tree() }
      val shown = host.texts()
      // "正在录音" is checked first: while recording, 1.5 s of settling lets the recorder read tone
      // samples before the sentence is ended.
      when {
        "正在录音" in shown -> host.settle(1500).click("evaluator_right_button") // reads the sentence aloud, then ends it
        "点击按钮开始录音" in shown -> host.click("evaluator_control_button")
        // Playback and step screens are passed by the right button. Anything else is waiting for
        // audio, so the loop only settles.
        shown.any { it in steps } -> host.click("evaluator_right_button")
        else -> host.settle(300)
      }
    }
    // Submitting returns to the courseware screen, which then reads "您已完成该作业".
    host.click("提交成绩").click("提交").until { it is RepeatTextActivity }.shows("您已完成该作业")
    // Exactly one record was stored, and it holds scored entries.
    val record = host.server.store.get("sst:speakable_records")!!.asJsonArray.single().asJsonObject
    assertTrue(record["entries"].asJsonArray.size() > 0)
    // The completed row leads to the history list, with the time taken shown.
    host.tap("您已完成该作业").until { it is SpeakableRecordListHistoryActivity }.shows("用时：")
  }

  // endregion
}
