package com.ll100.leaf

import android.view.View
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Lesson preparation (T7) in the textbooks browsed by unit, by unit text and by grouping: from the teacher's 备课 tab
 * through the textbook's pages to a courseware's screen.
 */
@RunWith(RobolectricTestRunner::class)
class TeacherTextbookJobsTest {
  private val host = AppHost()

  @After fun close() = host.close()

  /** Picks the entry [text] of the list in the shown dialog (an AlertDialog's items). */
  private fun AppHost.pick(text: String): AppHost {
    var item: View = find(text)
    while (item.parent !is AdapterView<*>) item = item.parent as View
    val list = item.parent as AdapterView<*>
    val position = list.getPositionForView(item)
    list.performItemClick(item, position, list.getItemIdAtPosition(position))
    return settle(300)
  }

  @Test
  fun teacherOpensAUnitsCourseware() {
    host.teacherMain().click("teacher_study").clickRow("Starter Unit 1 Good morning!").on("TextbookByUnitActivity")
    host.shows("Starter Units").shows("Starter Unit 1").clickRow("Starter 1 阅读 Good morning").on("ReferenceActivity").shows("Good morning, Bob!")
  }

  /** A unit text with two coursewares asks which one to open. */
  @Test
  fun teacherOpensOneOfAUnitTextsCoursewares() {
    host.teacherMain().click("teacher_study").clickRow("课文朗读 七年级上册").on("TextbookByUnitTextActivity").shows("Starter Unit 1")
    host.clickRow("1a Good morning, Alice!").shows("1a 跟读").pick("1a 课文").on("ReferenceActivity").shows("Hello, Eric! How are you?")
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
