package com.ll100.leaf

import android.Manifest
import android.graphics.Color
import android.media.AudioRecord
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.student_workout.HomeworkRepeatTextActivity
import com.ll100.leaf.ui.student_workout.HomeworkSpeakableTestingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import kotlin.math.sin

/** The speaking homework job, from the launcher through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SpeakingJobsTest {
  private val host = AppHost()

  @After fun close() {
    ShadowAudioRecord.clearSource()
    host.close()
  }

  /** Launches logged in as the stand-in's student (token and account stored as the login screen stores them). */
  private fun AppHost.student(): AppHost {
    signIn("student", "student-pass")
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    return launch().until { it is StudentMainActivity }
  }


  /** Clicks the nearest view holding [text] that takes clicks (a list row around its text). */
  private fun AppHost.tap(text: String): AppHost {
    var view: View = find(text)
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    return settle(300)
  }

  private fun AppHost.text(id: String) = (find(id) as TextView).text.toString()

  /** A membership for english in force, put by the test (the stand-in's seed holds none). */
  private fun paid() {
    val account = host.server.store.get("student:/v3/account")!!.asJsonObject
    account.add("subscriptions", com.google.gson.JsonParser.parseString("""[{"id": 1, "user_id": 1, "ticket_code": "english", "is_trial": false,
      "expired_on": "2099-06-30T00:00:00+08:00"}]"""))
    host.server.store.put("student:/v3/account", account.toString())
  }

  /** The microphone hears a voice (a 220 Hz tone) for the first [seconds] of each recording, then silence. */
  private fun speaks(seconds: Double) {
    val sources = HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
    ShadowAudioRecord.setSourceProvider { record -> sources.getOrPut(record) { voice(seconds) } }
  }

  private fun voice(seconds: Double) = object : ShadowAudioRecord.AudioRecordSource {
    var heard = 0
    override fun readInShortArray(buffer: ShortArray, offset: Int, count: Int, blocking: Boolean): Int {
      for (i in 0 until count) {
        val n = heard + i
        buffer[offset + i] = if (n < seconds * 16000) (sin(2 * Math.PI * 220 * n / 16000) * 6000).toInt().toShort() else 0
      }
      heard += count
      return count
    }
  }

  /** The homework tab → the repeat-after homework's preview, its text rendered. */
  private fun AppHost.repeatAfterHomework(): AppHost = student().click("student_homework").shows("Unit 1 Section A 1c 跟读")
    .tap("Unit 1 Section A 1c 跟读").until { it is HomeworkRepeatTextActivity }.shows("What's")

  /** On the testing screen: the text plays, then the current sentence plays and is recorded for [seconds]; its score shows. */
  private fun AppHost.recordSentence(seconds: Long): String {
    shows("点击按钮开始录音").click("evaluator_control_button").shows("正在录音").settle(seconds * 1000).click("evaluator_right_button")
    shows("得分")
    return text("evaluator_prompt")
  }

  @Test
  fun repeatAfterHomeworkIsRecordedScoredUploadedAndSubmitted() {
    paid()
    speaks(0.8)
    host.repeatAfterHomework().click("homework_start_button").until { it is HomeworkSpeakableTestingActivity }
    host.shows("点击按钮开始作业").click("evaluator_control_button")
    val first = host.recordSentence(2)
    host.click("开始下一句")
    val second = host.recordSentence(2)
    host.click("预览成绩").shows("点击按钮回放录音").click("evaluator_control_button")
    host.shows("正在回放录音")
    host.click("提交成绩").click("提交").until { it is HomeworkRepeatTextActivity }

    // the record holds each sentence's score as shown, its accuracy their mean; the recording was uploaded
    val record = host.server.store.get("spk:speakable_records")!!.asJsonArray.single().asJsonObject
    val scores = record["entries"].asJsonArray.map { it.asJsonObject["score"].asBigDecimal }
    assertEquals(listOf(first, second).map { Regex("得分: (\\d+)分").find(it)!!.groupValues[1] }, scores.map { it.rounded() })
    assertTrue(scores.all { it > BigDecimal.ZERO && it < BigDecimal(100) }) // 0.8 s of voice: the first words scored, not all
    assertEquals("RIFF", String(URL(record["audio_url"].asString).readBytes().copyOf(4)))
    // back on the preview: the paper is finished and the record's score shows
    host.shows("完成时间: 20").until { host.text("homework_header_result_value") == record["accuracy"].asBigDecimal.rounded() + "分" }
  }

  private fun BigDecimal.rounded() = setScale(0, RoundingMode.HALF_UP).toPlainString()

  @Test
  fun unpaidStudentGetsTheSubscribeDialog() {
    host.repeatAfterHomework().click("homework_start_button").shows("完成该作业需要开通会员")
    assertTrue(host.activity is HomeworkRepeatTextActivity)
  }

  @Test
  fun textKeepsItsParagraphStylesAndTheTableRowsBesideOneShownAsItsTestingText() {
    paid()
    val text = host.server.store.get("/v3/students/repeat_texts/spk-repeat")!!.asJsonObject
    val content = JsonParser.parseString(text["formatted_content_raw"].asString).asJsonArray
    content[0].asJsonObject.add("style", JsonParser.parseString("""["tp-text-danger"]"""))
    content.add(JsonParser.parseString("""{"node": "table", "children": [
      {"node": "tr", "extra": {"testing": "(请听录音)"}, "children": [{"node": "td", "children": [{"node": "span", "content_children": [{"content": "Name"}]}]}]},
      {"node": "tr", "children": [{"node": "td", "children": [{"node": "span", "content_children": [{"content": "Gina Green"}]}]}]}]}"""))
    text.addProperty("formatted_content_raw", content.toString())
    host.server.store.put("/v3/students/repeat_texts/spk-repeat", text.toString())
    host.repeatAfterHomework().click("homework_start_button").until { it is HomeworkSpeakableTestingActivity }
    host.shows("(请听录音)").shows("Gina Green")
    val first = host.find("What's your name?") as TextView
    assertTrue((first.text as Spanned).getSpans(0, first.length(), ForegroundColorSpan::class.java).any { it.foregroundColor == Color.RED })
  }

  @Test
  fun silentRecordingFailsTheSentenceAndItIsReadAgain() {
    paid()
    host.repeatAfterHomework().click("homework_start_button").until { it is HomeworkSpeakableTestingActivity }
    host.shows("点击按钮开始作业").click("evaluator_control_button")
    assertTrue(host.recordSentence(1).startsWith("此句跟读不合格, 请重新跟读! 得分: 0"))
    assertEquals(1, (host.activity as HomeworkSpeakableTestingActivity).evaluationResults!!.failedTimes[0])
    host.click("重读本句").shows("正在播放课文")
    assertEquals("1/2", host.text("evaluator_count"))
  }
}
