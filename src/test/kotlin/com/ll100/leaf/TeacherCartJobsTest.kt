/*
 * Drives the teacher's question cart through its real screens under Robolectric. The cart lives in
 * app.session.cartQuestionIds, a map from a subject key to an ordered list of question ids. Tests
 * set that map directly, then check it again after acting. Paper changes are checked in the
 * server's store and on screen. Each helper chains on AppHost: cartList seeds the cart and opens
 * its question list; paperMenu and the popup helpers pick a menu item and confirm it; cartBadge
 * reads the floating button's private count field by reflection.
 */
package com.ll100.leaf

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.teacher_cart.ReferenceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The teacher job question cart, through the real screens: questions put in the cart from a question's similar ones
 * and from the question store (by knowledge point, supplementary book), removed; the cart made into a test paper,
 * assigned, unshared and deleted; papers and readings previewed; the cart of each subject counted.
 */
@RunWith(RobolectricTestRunner::class)
class TeacherCartJobsTest {
  /**
   * JUnit creates a new test-class instance per test, so each test has its own host.
   */
  private val host = AppHost()

  /**
   * Runs after every test, whether it passed or failed.
   */
  @After fun close() = host.close()

  /** The count the cart's floating button shows. */
  private fun AppHost.cartBadge() = com.andremion.counterfab.CounterFab::class.java.getDeclaredField("count").apply { isAccessible = true }.getInt(find("teacher_cart_publish_float"))

  /** The cart list (CartQuestionListActivity) of the teacher's main screen, with [ids] put in the cart before. */
  private fun AppHost.cartList(vararg ids: Long): AppHost {
    // Replaces the whole map, so subject 1 holds exactly these ids, in this order, and no other
    // subject holds any.
    app.session.cartQuestionIds.set(hashMapOf(1L to arrayListOf(*ids.toTypedArray())))
    // "共N题" checks that the list shows as many questions as were seeded.
    return teacherMain().click("teacher_cart").shows("20题 (100分)").click("teacher_cart_publish_float").on("CartQuestionListActivity").shows("共${ids.size}题")
  }

  @Test
  fun teacherMakesATestPaperOfTheCartAndAssignsIt() {
    // Two questions are in subject 1's cart before the main screen opens.
    host.app.session.cartQuestionIds.set(hashMapOf(1L to arrayListOf(101L, 102L))) // two questions put in the cart before
    host.teacherMain().click("teacher_cart").shows("20题 (100分)")
    assertEquals(2, host.cartBadge())
    host.click("teacher_cart_publish_float").on("CartQuestionListActivity").shows("共2题").shows("Which word means go in the past?")
    // The create dialog names the textbook and the question count.
    host.click("cart_question_publish").on("CartCreateDialog").shows("人教版 七年级上册 · 共2题").click("cart_create_confirm_button")
    // Confirming with an empty name is refused with a toast, and the dialog stays open.
    assertEquals("请输入组题名称", ShadowToast.getTextOfLatestToast()) // an empty name is refused
    host.type("cart_create_title_edit", "Unit 1 错题重练").click("cart_create_confirm_button").until { it is TeacherMainActivity }
    host.shows("Unit 1 错题重练").shows("2题 (10分)")
    // Making the paper clears the cart: the badge reads 0 and subject 1's entry is removed (null),
    // unlike the empty list left by emptying the cart at once.
    assertEquals(0, host.cartBadge())
    assertEquals(null, host.app.session.cartQuestionIds.get()!![1L])
    // Assigning goes through the paper row's menu, then the class list, then the next button.
    host.clickRow("Unit 1 错题重练").pick("布置作业").on("ClazzListActivity").clickRow("七年级1班").click("clazz_list_next_button")
    // Two backs leave the publish screens and return to the main screen.
    host.on("PublishMainActivity").shows("Unit 1 错题重练").back().back().until { it is TeacherMainActivity }
    // the made paper, under a new id: previewed, shared and deleted, the other papers left as they were
    fun paper(id: Any) = host.server.store.get("tpub:/v3/teachers/coursewares/$id")?.asJsonObject
    // The new paper is the last in the stored courseware list.
    val made = host.server.store.get("tpub:/v3/teachers/coursewares")!!.asJsonArray.last().asJsonObject["id"].asLong
    host.clickRow("Unit 1 错题重练").pick("预览课件").until { it is TestPaperPageActivity }.shows("Which word means go in the past?")
    // "公开组题" marks the paper shared in the store.
    host.back().until { it is TeacherMainActivity }.paperMenu("Unit 1 错题重练", "公开组题")
    assertEquals(true, paper(made)!!["shared"].asBoolean)
    host.paperMenu("Unit 1 错题重练", "删除组题")
    // After deletion the new paper's key is gone, while paper 42 keeps its name.
    assertEquals(listOf(null, "Starter 1 单元测试"), listOf(made, 42).map { paper(it)?.get("name")?.asString })
  }

  /** Picks [item] in the more menu of the cart's paper [name] and confirms it. */
  private fun AppHost.paperMenu(name: String, item: String): AppHost {
    (find(name).parent as ViewGroup).findViewById<View>(R.id.more_event).performClick()
    // Each menu item on a paper asks for confirmation before acting.
    return clickInPopupMenu(item).click("确定")
  }

  @Test
  fun teacherUnsharesThenDeletesHerTestPaper() {
    // The teacher's only paper is unshared from its more menu.
    host.teacherMain().click("teacher_cart").shows("20题 (100分)").click("more_event").clickInPopupMenu("取消公开组题").click("确定")
    assertEquals(false, host.server.store.get("/v3/teachers/coursewares/1")!!.asJsonObject["shared"].asBoolean)
    // Deleting it leaves the empty-list message.
    host.click("more_event").clickInPopupMenu("删除组题").click("确定").shows("还没有自己的组题")
    assertEquals(null, host.server.store.get("/v3/teachers/coursewares/1"))
  }

  @Test
  fun teacherAddsASimilarQuestionToTheCart() {
    host.cartList(101L, 102L).click("more_event").clickInPopupMenu("相似题").on("CartSimilarActivity").shows("Which word means eat in the past?")
    // Questions already in the cart are not offered as similar ones.
    assertEquals(false, host.texts().any { it.contains("Which one is a fruit?") }) // already in the cart: left out (without_id[])
    host.click("errorbag_selected_icon").pick("加入组题袋").on("CartQuestionListActivity").shows("共3题")
    // The added question 121 is appended after the cart's existing ids.
    assertEquals(listOf(101L, 102L, 121L), host.app.session.cartQuestionIds.get()!![1L])
    host.back().until { it is TeacherMainActivity }
    // The badge counts the three questions after returning.
    assertEquals(3, host.cartBadge())
  }

  @Test
  fun aSimilarQuestionReplacesTheOriginal() {
    host.cartList(101L, 102L).click("more_event").clickInPopupMenu("相似题").on("CartSimilarActivity").shows("Which word means eat in the past?")
    // "替换原题" swaps the original for the picked similar question.
    host.click("errorbag_selected_icon").pick("替换原题").on("CartQuestionListActivity").shows("Which word means eat in the past?").shows("共2题")
    // 101 is removed and 121 appended at the end, not put in 101's place.
    assertEquals(listOf(102L, 121L), host.app.session.cartQuestionIds.get()!![1L])
  }

  @Test
  fun aQuestionRemovedFromTheCart() {
    // Removal asks for confirmation; afterwards one question remains.
    host.cartList(101L, 102L).click("more_event").clickInPopupMenu("移出组题袋").shows("是否将该题移出组题袋").click("确定").shows("共1题")
    assertEquals(listOf(102L), host.app.session.cartQuestionIds.get()!![1L])
    host.back().until { it is TeacherMainActivity }
    assertEquals(1, host.cartBadge())
  }

  @Test
  fun theCartEmptiedAtOnceLeavesNoPaperToMake() {
    // "全部删除" empties the list after a confirmation.
    host.cartList(101L, 102L).click("cart_handle_all").shows("您将删除列表中的所有题目").click("确定").shows("共0题")
    // Emptying at once leaves an empty list under subject 1, not a removed entry.
    assertEquals(emptyList<Long>(), host.app.session.cartQuestionIds.get()!![1L])
    host.click("cart_question_publish")
    // Making a paper from an empty cart is refused with a toast.
    assertEquals("没有题目可供操作", ShadowToast.getTextOfLatestToast())
    host.back().until { it is TeacherMainActivity }
    assertEquals(0, host.cartBadge())
  }

  @Test
  fun teacherAddsAQuestionFoundByKnowledgePoint() {
    host.cartList(101L, 102L).click("增加习题").on("CartAddListActivity").shows("Which word is a colour?").shows("Which word means see in the past?")
    // Picking one knowledge point filters the question list and shows the count of chosen points.
    host.click("知识点").on("KnowledgeSelectActivity").clickRow("词汇").clickRow("颜色词").click("确定").on("CartAddListActivity").shows("知识点 (1)")
    // The question outside that knowledge point drops out of the list.
    assertEquals(false, host.texts().any { it.contains("Which word means see in the past?") })
    host.click("errorbag_selected_icon").click("完成").on("CartQuestionListActivity").shows("共3题")
    // Compared as a set: only membership is checked, not where 111 is placed.
    assertEquals(setOf(101L, 102L, 111L), host.app.session.cartQuestionIds.get()!![1L]!!.toSet())
  }

  @Test
  fun teacherAddsAQuestionOfASupplementaryBook() {
    host.cartList(101L).click("增加习题").on("CartAddListActivity").click("辅导书").on("TextbookSelectActivity")
    // The book is reached through the term, the unit and the book itself.
    host.clickRow("七年级上").clickRow("Starter Unit 1 Good morning!").clickRow("Starter 1 同步练").click("确认").on("CartAddListActivity").shows("Good morning! ——")
    // Questions outside the chosen book drop out of the list.
    assertEquals(false, host.texts().any { it.contains("Which word is a colour?") })
    host.click("errorbag_selected_icon").click("完成").on("CartQuestionListActivity").shows("共2题")
    // The book's question 113 joins 101.
    assertEquals(setOf(101L, 113L), host.app.session.cartQuestionIds.get()!![1L]!!.toSet())
  }

  @Test
  fun teacherPreviewsHerTestPaper() {
    // The teacher's own paper can be previewed from its row menu.
    host.teacherMain().click("teacher_cart").shows("20题 (100分)").clickRow("Unit 1 单元测试").pick("预览课件")
    host.until { it is TestPaperPageActivity }.shows("What's your name?")
  }

  /**
   * A 1200dp-tall screen keeps the school list's fourth row on screen without scrolling.
   */
  @Test @Config(qualifiers = "h1200dp") // a screen tall enough for the reading, the school list's fourth row
  fun teacherPreviewsAReadingOfTheSchool() {
    host.teacherMain().click("teacher_cart").shows("20题 (100分)")
    (host.find("teacher_cart_viewpager") as ViewPager).setCurrentItem(1, false) // the tab "学校课件"
    // The school reading previews in the cart's ReferenceActivity.
    host.shows("Unit 1 阅读 2b").clickRow("Unit 1 阅读 2b").pick("预览课件")
    host.until { it is ReferenceActivity }.shows("My telephone number is 281-9176.")
  }

  @Test @Config(qualifiers = "h1200dp")
  fun onlyTheCreatorMayShareOrDeleteAPaper() {
    host.teacherMain().click("teacher_cart").shows("20题 (100分)")
    (host.find("teacher_cart_viewpager") as ViewPager).setCurrentItem(1, false) // the tab "学校课件"
    (host.shows("Unit 1 分项测试").find("Unit 1 分项测试").parent as ViewGroup).findViewById<View>(R.id.more_event).performClick()
    // Reads the popup's menu entries from its ListView.
    val list = host.views(shadowOf(host.app).latestPopupWindow!!.contentView).first { it is ListView } as ListView
    // On another teacher's paper the menu offers assigning only, without share or delete.
    assertEquals(listOf("布置作业"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }) // another teacher's paper
  }

  @Test
  fun theSubjectPickerCountsTheCartOfEachSubject() {
    // Two subjects' carts: subject 1 with two questions and subject 2 with one.
    host.app.session.cartQuestionIds.set(hashMapOf(1L to arrayListOf(101L, 102L), 2L to arrayListOf(201L)))
    host.teacherMain().click("teacher_cart").shows("20题 (100分)")
    // The toolbar badge shows because a subject other than the shown one has questions.
    assertEquals(true, host.find("menu_badge").isShown) // another subject holds questions too
    // The picker lists each subject with its cart count; English shows 2.
    host.click("toolbar_menu").on("CartSelectSubjectActivity").shows("英语 (已选择 2 题)").clickRow("英语").until { it is TeacherMainActivity }
    // Returning to English shows its two questions on the badge.
    assertEquals(2, host.cartBadge())
  }
}
