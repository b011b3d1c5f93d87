package com.ll100.leaf

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Lesson preparation in the textbooks browsed by unit, by unit text and by grouping: from the teacher's 备课 tab
 * through the textbook's pages to a courseware's screen.
 */
@RunWith(RobolectricTestRunner::class)
class TeacherTextbookJobsTest {
  private val host = AppHost()

  @After fun close() = host.close()

  /** A unit's reading opens its screen; its test paper opens in the paper's preview. */
  @Test
  fun teacherOpensAUnitsCourseware() {
    host.teacherMain().click("teacher_study").clickRow("Starter Unit 1 Good morning!").on("TextbookByUnitActivity")
    host.shows("Starter Units").shows("Starter Unit 1").clickRow("Starter 1 阅读 Good morning").on("ReferenceActivity").shows("Good morning, Bob!")
    host.back().on("TextbookByUnitActivity").clickRow("Starter 1 单元测试").on("TestPaperPageActivity").shows("—— Good morning, Alice! —— ____") // previewed
  }

  /** A unit text with two coursewares, one of them assigned to the class, asks which one to open. */
  @Test
  fun teacherOpensOneOfAUnitTextsCoursewares() {
    host.teacherMain().click("teacher_study").clickRow("课文朗读 七年级上册").on("TextbookByUnitTextActivity").shows("Starter Unit 1")
    host.shows("已布置数: 1").shows("总课件数: 2").shows("部分布置")
    host.clickRow("1a Good morning, Alice!").shows("1a 跟读 (已布置)").pick("1a 课文").on("ReferenceActivity").shows("Hello, Eric! How are you?")
  }

  @Test
  fun teacherOpensACoursewareOfASecondGrouping() {
    host.teacherMain().click("teacher_study").shows("课文朗读 七年级上册")
    (host.find("taught_textbooks_list") as RecyclerView).scrollToPosition(3) // the fourth textbook, below the screen
    host.settle(300).clickRow("同步练习 七年级上册").on("TextbookByGroupingActivity").shows("八年级")
    (host.find("text_viewpager") as ViewPager).setCurrentItem(1, false)
    host.settle(300).clickRow("八年级 听力训练 1").on("ListenTextActivity").shows("It's on the desk.")
  }
}
