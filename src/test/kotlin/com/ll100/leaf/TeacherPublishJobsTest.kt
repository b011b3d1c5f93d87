package com.ll100.leaf

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ll100.leaf.ui.common.TeacherMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowToast

/** The teacher jobs publish homework (T6), lesson preparation (T7) and question cart (T8), through the real screens. */
@RunWith(RobolectricTestRunner::class)
class TeacherPublishJobsTest {
  private val host = AppHost()

  @After fun close() = host.close()

  /** The teacher signed in before (as StartJobsTest does it), on the main screen. */
  private fun teacherMain(): AppHost {
    host.signIn("teacher", "teacher-pass")
    return host.launch().until { it is TeacherMainActivity }
  }

  private fun AppHost.on(name: String) = until { it.javaClass.simpleName == name }

  /** Clicks the list row (the RecyclerView's child) that holds the view with [text]. */
  private fun AppHost.clickRow(text: String): AppHost {
    var view: View = shows(text).find(text)
    while ((view.parent as? View)?.let { it !is RecyclerView } == true) view = view.parent as View
    view.performClick()
    return settle(300)
  }

  /** Turns a ViewPager to [page] without the animation (which never completes under the host). */
  private fun AppHost.page(pager: String, page: Int): AppHost { (find(pager) as ViewPager).setCurrentItem(page, false); return settle(300) }

  private fun AppHost.back(): AppHost { activity.onBackPressed(); return settle(300) }

  @Test
  fun teacherPublishesHomeworkFromATextbook() {
    teacherMain().click("teacher_homework").click("workout_publish_button").on("ClazzListActivity")
    host.clickRow("七年级1班").shows("已选择 1 个班级").click("clazz_list_next_button").on("PublishMainActivity")
    host.click("publish_add_courseware").on("PublishCoursewareContainerActivity")
    host.clickRow("Unit 1 My name's Gina").on("PublishTextbookCoursewareListActivity")
    host.clickRow("Unit 1 听力 Section A").shows("已选择 1 项").back().on("PublishCoursewareContainerActivity")
    host.shows("已选择 1 项").click("publish_courseware_done_button").on("PublishMainActivity")
    host.shows("Unit 1 听力 Section A").type("publish_remark_edit", "周五前完成").click("publish_submit_button")
    host.shows("已选择 1 个班级 共 1 个学生").click("publish_success_confirm_button")
    val sent = host.server.store.get("/v3/teachers/workathon_infos")!!.asJsonArray.last().asJsonObject["workathon"].asJsonObject
    assertEquals("Unit 1 听力 Section A", sent["homeworks"].asJsonArray[0].asJsonObject["courseware_name"].asString)
    host.until { it is TeacherMainActivity }.page("workout_view_pager", 2).shows("(备注)  周五前完成") // the "全部" list, loaded now
    assertTrue(host.shown.none { it.javaClass.simpleName.startsWith("Publish") && !it.isFinishing })
  }

  @Test
  fun teacherPreparesALessonAndAssignsWhatSheRead() {
    teacherMain().click("teacher_study").clickRow("Unit 1 My name's Gina").on("TextbookByCoursewareActivity")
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

  @Test
  fun teacherRecordsTheRepeatAfterTextAndSeesItsScore() {
    Shadows.shadowOf(host.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    speaks()
    teacherMain().click("teacher_study").clickRow("Unit 1 My name's Gina").on("TextbookByCoursewareActivity")
    (host.find("study_textbooks_list_recycle") as RecyclerView).let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
    host.settle(300).clickRow("Unit 1 跟读 1c").on("RepeatTextActivity").shows("Hello! I'm Cindy.")
    host.click("taught_footer_testing_layout").on("RepeatTextTestingActivity").shows("点击按钮开始作业").click("evaluator_control_button")
    val steps = setOf("跳过播放", "已读完, 下一句", "已读完", "开始下一句", "预览成绩")
    var turns = 0
    while (host.texts().none { it == "提交成绩" }) { // the text played, then the sentence played, recorded and scored
      check(turns++ < 60) { "the practice never ended:\n" + host.tree() }
      val shown = host.texts()
      when {
        "正在录音" in shown -> host.settle(1500).click("evaluator_right_button")
        "点击按钮开始录音" in shown -> host.click("evaluator_control_button")
        shown.any { it in steps } -> host.click("evaluator_right_button")
        else -> host.settle(300)
      }
    }
    host.shows("得分: 100分").shows("点击按钮回放录音") // the evaluator stand-in scored the voiced sentence; its replay is offered
  }

  /** The count the cart's floating button shows. */
  private fun AppHost.cartBadge() = com.andremion.counterfab.CounterFab::class.java.getDeclaredField("count").apply { isAccessible = true }.getInt(find("teacher_cart_publish_float"))

  /** Picks [text] from the list of the dialog shown (AlertDialog items). */
  private fun AppHost.pick(text: String): AppHost {
    val item = find(text)
    val list = item.parent as ListView
    val position = list.indexOfChild(item) + list.firstVisiblePosition
    list.performItemClick(item, position, list.getItemIdAtPosition(position))
    return settle(300)
  }

  @Test
  fun teacherMakesATestPaperOfTheCartAndAssignsIt() {
    host.app.session.cartQuestionIds.set(hashMapOf(1L to arrayListOf(101L, 102L))) // two questions put in the cart before
    teacherMain().click("teacher_cart").shows("20题 (100分)")
    assertEquals(2, host.cartBadge())
    host.click("teacher_cart_publish_float").on("CartQuestionListActivity").shows("共2题").shows("Which word means go in the past?")
    host.click("cart_question_publish").on("CartCreateDialog").shows("人教版 七年级上册 · 共2题").click("cart_create_confirm_button")
    assertEquals("请输入组题名称", ShadowToast.getTextOfLatestToast()) // an empty name is refused
    host.type("cart_create_title_edit", "Unit 1 错题重练").click("cart_create_confirm_button").until { it is TeacherMainActivity }
    host.shows("Unit 1 错题重练").shows("2题 (10分)")
    assertEquals(0, host.cartBadge())
    assertEquals(null, host.app.session.cartQuestionIds.get()!![1L])
    host.clickRow("Unit 1 错题重练").pick("布置作业").on("ClazzListActivity").clickRow("七年级1班").click("clazz_list_next_button")
    host.on("PublishMainActivity").shows("Unit 1 错题重练")
  }

  /** Chooses [title] in the popup menu shown last (an appcompat PopupMenu: a list in a PopupWindow). */
  private fun AppHost.menu(title: String): AppHost {
    val list = views(Shadows.shadowOf(app).latestPopupWindow.contentView).first { it is ListView } as ListView
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(null, position, list.adapter.getItemId(position))
    return settle(300)
  }

  @Test
  fun teacherUnsharesThenDeletesHerTestPaper() {
    teacherMain().click("teacher_cart").shows("20题 (100分)").click("more_event").menu("取消公开组题").click("确定")
    assertEquals(false, host.server.store.get("/v3/teachers/coursewares/1")!!.asJsonObject["shared"].asBoolean)
    host.click("more_event").menu("删除组题").click("确定").shows("还没有自己的组题")
    assertEquals(null, host.server.store.get("/v3/teachers/coursewares/1"))
  }
}
