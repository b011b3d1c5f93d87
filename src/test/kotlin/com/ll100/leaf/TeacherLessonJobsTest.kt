package com.ll100.leaf

import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/** The teacher job lesson preparation: a textbook's coursewares read, practised and assigned, through the real screens. */
@RunWith(RobolectricTestRunner::class)
class TeacherLessonJobsTest {
  private val host = AppHost()

  @After fun close() = host.close()

  @Test
  fun teacherPreparesALessonAndAssignsWhatSheRead() {
    host.teacherMain().click("teacher_study").clickRow("Unit 1 My name's Gina").on("TextbookByCoursewareActivity")
    host.clickRow("Unit 1 听力 Section A").on("ListenTextActivity").shows("Jenny: My name's Jenny. Nice to meet you!").shows("尚未布置")
    host.back().on("TextbookByCoursewareActivity").clickRow("Unit 1 阅读 2b").on("ReferenceActivity").shows("My telephone number is 281-9176.")
    host.click("taught_footer_publish_button").on("ClazzListActivity").clickRow("七年级1班").click("clazz_list_next_button").on("PublishMainActivity")
    host.shows("Unit 1 阅读 2b").click("publish_submit_button").click("publish_success_confirm_button").on("ReferenceActivity")
    assertEquals("Unit 1 阅读 2b", host.server.store.get("/v3/teachers/workathon_infos")!!.asJsonArray.last()
      .asJsonObject["workathon"].asJsonObject["homeworks"].asJsonArray[0].asJsonObject["courseware_name"].asString)
  }

  /** A voiced microphone: a 220 Hz tone at 16 kHz, one source per record (the provider is asked on every read). */
  private fun speaks() {
    val sources = HashMap<android.media.AudioRecord, org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource>()
    org.robolectric.shadows.ShadowAudioRecord.setSourceProvider { record -> sources.getOrPut(record) { object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
      private var t = 0
      override fun readInShortArray(a: ShortArray, o: Int, n: Int, b: Boolean): Int {
        for (i in 0 until n) a[o + i] = (Math.sin(2 * Math.PI * 220 * t++ / 16_000) * 8000).toInt().toShort()
        return n
      }
    } } }
  }

  /** Goes through the practice the evaluator panel leads (plays, records while the voice speaks, scores) to its end. */
  private fun AppHost.practise() {
    val steps = setOf("跳过播放", "已读完, 下一句", "已读完", "开始下一句", "预览成绩")
    var turns = 0
    while (texts().none { it == "提交成绩" }) {
      check(turns++ < 60) { "the practice never ended:\n" + tree() }
      val shown = texts()
      when {
        "正在录音" in shown -> settle(1500).click("evaluator_right_button")
        "点击按钮开始录音" in shown -> click("evaluator_control_button")
        shown.any { it in steps } -> click("evaluator_right_button")
        else -> settle(300)
      }
    }
  }

  @Test
  fun teacherRecordsTheRepeatAfterTextAndHerScoredRecordIsStored() {
    Shadows.shadowOf(host.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    speaks()
    host.teacherMain().click("teacher_study").clickRow("Unit 1 My name's Gina").on("TextbookByCoursewareActivity")
    (host.find("study_textbooks_list_recycle") as RecyclerView).let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
    host.settle(300).clickRow("Unit 1 跟读 1c").on("RepeatTextActivity").shows("Hello! I'm Cindy.")
    host.click("taught_footer_testing_layout").on("RepeatTextTestingActivity").shows("点击按钮开始作业").click("evaluator_control_button")
    host.practise() // the text played, then the sentence played, recorded and scored
    host.shows("得分: 100分").shows("点击按钮回放录音") // the evaluator stand-in scored the voiced sentence; its replay is offered
    host.click("提交成绩").shows("提交自学记录").click("取消").settle().on("RepeatTextTestingActivity") // cancelled: nothing sent
    assertEquals(0, host.server.store.get("tles:speakable_records")!!.asJsonArray.size())
    host.click("提交成绩").click("提交").on("RepeatTextActivity").shows("点击开始播放") // her record and its recording, back on the text
    val record = host.server.store.get("tles:speakable_records")!!.asJsonArray.single().asJsonObject
    assertEquals(24, record["speakable_text_id"].asInt)
    assertTrue(record["entries"].asJsonArray.size() > 0)
    assertEquals("RIFF", String(java.net.URL(record["audio_url"].asString).readBytes(), 0, 4)) // the upload, served back
    assertEquals("100分", (host.find("homework_test_paper_result_value") as android.widget.TextView).text.toString()) // its score in the header
  }

  @Test
  fun teacherReadsTheTextAloudAndItsScoredRecordIsStored() {
    Shadows.shadowOf(host.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    speaks()
    host.teacherMain().click("teacher_study").clickRow("Unit 1 My name's Gina").on("TextbookByCoursewareActivity")
    (host.find("study_textbooks_list_recycle") as RecyclerView).let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
    host.settle(300).clickRow("Unit 1 朗读 2d").on("SpeechTextActivity").shows("Gina.").shows("课本朗读")
    host.click("taught_footer_testing_layout").on("SpeechTextTestingActivity").shows("点击按钮开始作业").click("evaluator_control_button")
    host.practise() // each sentence recorded and scored
    host.shows("得分: 100分").shows("点击按钮回放录音").click("提交成绩").click("提交").on("SpeechTextActivity").shows("点击开始播放")
    assertEquals(25, host.server.store.get("tles:speakable_records")!!.asJsonArray.single().asJsonObject["speakable_text_id"].asInt)
    assertEquals("100分", (host.find("homework_test_paper_result_value") as android.widget.TextView).text.toString())
  }

  @Test
  fun teacherSwitchesTheClassHerLessonTabShows() {
    // a second class she teaches (the seed has one), its schoolbook in tles.json
    val infos = host.server.store.get("/v3/teachers/my/teachership_infos")!!.asJsonArray
    infos.add(com.google.gson.JsonParser.parseString("""{"id": 2, "teachership": {"id": 2, "clazz_id": 2, "subject_id": 1, "subject_name": "英语",
      "teacher": {"type": "Teacher", "id": 2, "name": "王芳"}}, "clazz": {"id": 2, "fullname": "八年级3班", "grade_code": "grade08", "school_id": 1,
      "school_name": "第一中学", "studentships_count": 0}}"""))
    host.server.store.put("/v3/teachers/my/teachership_infos", infos.toString())
    host.teacherMain().click("teacher_study").shows("七年级1班 · 英语").shows("Starter Unit 1 Good morning!")
    host.click("taught_clazz_text").on("SwitchClazzActivity").shows("切换班级").shows("七年级1班")
    host.clickRow("八年级3班").on("TeacherMainActivity").shows("八年级3班 · 英语").shows("人教版 八年级上册")
    assertTrue(host.texts().none { it == "Starter Unit 1 Good morning!" }) // the first class's schoolbook's textbook is gone
  }
}
