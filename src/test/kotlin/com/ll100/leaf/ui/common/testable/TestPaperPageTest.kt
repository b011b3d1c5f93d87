package com.ll100.leaf.ui.common.testable

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.ll100.bang_speak.R
import com.ll100.leaf.AppHost
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.InputGroupElement
import com.ll100.leaf.model.InputNode
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.RubyContent
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.ParagraphNode
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.JsonCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A test paper as the server sends it, answered page by page in the question page (TestPaperPageActivity). */
@RunWith(RobolectricTestRunner::class)
class TestPaperPageTest {
  private fun span(text: String) = """{"node": "span", "content_children": [{"content": "$text"}]}"""
  private fun p(vararg children: String) = """[{"node": "p", "children": [${children.joinToString()}]}]"""
  private fun options(vararg values: String) = values.joinToString(prefix = "[", postfix = "]") { """{"value": "$it", "formatted_content": [${span("word $it")}]}""" }

  private val category = """{"id": 3, "group": "笔试", "name": "单项选择"}"""

  private val paper = """{"id": 1,
    "test_paper": {"id": 7, "type": "TestPaper", "name": "Unit 1", "partitions": [{"id": 1, "name": "笔试"}]},
    "test_paper_entries": [
      {"id": 101, "type": "question", "question_id": 1, "question_no": "1", "partition_id": 1},
      {"id": 102, "type": "question", "question_id": 2, "question_no": "2", "partition_id": 1},
      {"id": 103, "type": "question", "question_id": 3, "question_no": "3", "partition_id": 1},
      {"id": 104, "type": "content", "suite_id": 9, "partition_id": 1},
      {"id": 105, "type": "question", "question_id": 4, "question_no": "4", "partition_id": 1}],
    "questions": [
      {"id": 1, "category": $category, "type": "select", "formatted_content": ${p(span("Which one means go?"))}, "inputs": [{"id": 11, "question_id": 1}], "options": ${options("A", "B")}},
      {"id": 2, "category": $category, "type": "input", "formatted_content": ${p(span("Yesterday I"), """{"node": "input-group", "children": [{"node": "input"}]}""", span("to school."))},
       "inputs": [{"id": 21, "question_id": 2, "size": "m"}]},
      {"id": 3, "category": $category, "type": "text", "formatted_content": ${p(span("Write about your school."))}, "inputs": [{"id": 31, "question_id": 3}]},
      {"id": 4, "category": $category, "type": "select", "suite_id": 9, "formatted_content": ${p(span("What does Tom like?"))}, "inputs": [{"id": 41, "question_id": 4}], "options": ${options("A", "B", "C")}}],
    "suites": [{"id": 9, "media_type": "audio", "media_url": "https://media.example/listen.mp3", "media_duration": 12.5, "formatted_content": ${p(span("Listen and choose."))}}]}"""

  @Test
  fun paperRendersItsQuestionKindsAndTakesAnswers() {
    val host = AppHost()
    try {
      host.app.session.currentAccount().set(JsonCodec.fromJson("""{"id": 1, "type": "Student", "name": "李明", "usercode": "S1"}""", Account::class.java))
      val intent = Intent(host.app, TestPaperPageActivity::class.java)
        .putExtra("testPaperInfo", JsonCodec.fromJson(paper, TestPaperInfo::class.java))
        .putExtra("answerSheet", JsonCodec.fromJson("""{"id": 5, "token": "t5", "answer_inputs": []}""", StudentHomework::class.java))
        .putExtra("mode", ExamMode.testing)
        .putExtra("previewFragmentClass", TestablePreviewFragment2::class.java)
      host.open(intent).until { shows(host, "Which one means go?") }
      val activity = host.activity as TestPaperPageActivity
      val pager = activity.findViewById<ViewPager>(R.id.homework_answer_viewpager)
      assertEquals(5, pager.adapter!!.count) // four pages of questions and the submit page
      fun page(position: Int) = activity.supportFragmentManager.fragments.filterIsInstance<QuestionPageFragment>().single { it.position == position }

      // choice: numbered stem and options; the option tapped becomes the answer of the question's input
      assertTrue(shows(host, "1.  Which one means go?") && host.texts().containsAll(listOf("A", "B", "word B")))
      page(0).view!!.findAll<OptionView>().single { it.optionTextView.text == "B" }.performClick()
      assertEquals("B", activity.paperPageData.userInputs[11]!!.answerText)

      // fill-in: the page opens its blank in the input panel; what is typed is saved and shown over the blank
      pager.setCurrentItem(1, false)
      host.until { page(1).inputLayout.findAll<EditText>().isNotEmpty() }
      page(1).inputLayout.findAll<EditText>().single().setText("went")
      host.until { page(1).view!!.findAll<AnswerInputView>().any { it.answerTextView.text == "went" } }
      assertEquals("went", activity.paperPageData.userInputs[21]!!.answerText)

      // text area: the whole text is the answer
      pager.setCurrentItem(2, false)
      host.until { page(2).view!!.findAll<TextAreaView>().isNotEmpty() }
      page(2).view!!.findAll<TextAreaView>().single().textArea.setText("It is big.")
      assertEquals("It is big.", activity.paperPageData.userInputs[31]!!.answerText)

      // media: the listening suite and its question share a page, with the suite's audio player shown
      pager.setCurrentItem(3, false)
      host.until { shows(host, "What does Tom like?") }
      val audio = page(3).view!!.findAll<PageAudioView>().single()
      assertEquals(View.VISIBLE, audio.visibility)
      assertEquals("suite-9", audio.playlist.mediaId())
      assertTrue(shows(host, "Listen and choose."))

      // the submit page counts the answered questions
      pager.setCurrentItem(4, false)
      host.until { shows(host, "共 4 题, 已作答 3 题, 请提交答案") }
    } finally {
      host.close()
    }
  }

  @Test
  fun answersAndPagesFollowTheRules() {
    val info = JsonCodec.fromJson(paper, TestPaperInfo::class.java)
    // node tags: "p" a paragraph, "span" a text run, "input-group" a group of "input" blanks; "text" is a text area
    val fillIn = info.questions[1]
    val paragraph = fillIn.formattedContent.single() as ParagraphNode
    assertEquals(listOf(RubyContent::class, InputGroupElement::class, RubyContent::class), paragraph.children.map { it::class })
    assertTrue((paragraph.children[1] as InputGroupElement).children.single() is InputNode)
    assertEquals(QuestionType.textarea, info.questions[2].type)

    // pages: one per question; the audio suite joins the page of its question, which plays it
    val context = PaperContext.create(info, RuntimeEnvironment.getApplication())
    val pages = QuizPageBuilder(context).apply { prepare() }.pages()
    assertEquals(listOf(listOf(101L), listOf(102L), listOf(103L), listOf(104L, 105L)), pages.map { page -> page.entries.map { it.id } })
    assertEquals("suite-9", (pages[3] as QuestionsPage).mediaPlaylist!!.mediaId())

    // answer state per input: the server's answer until the student changes it; a newer local answer wins
    val store = InputAnswerStore()
    store.indexAnswers(listOf(AnswerInput().apply { questionId = 1; questionInputId = 11; answerText = "A"; state = AnswerState.wrong }))
    assertEquals(AnswerState.wrong, store.create(11)!!.state)
    store.saveUserInput(UserInput(fillIn.inputs.single()).apply { answerText = "goes" })
    store.saveUserInput(UserInput(info.questions[0].inputs.single()).apply { answerText = "B" })
    assertEquals(listOf("B", AnswerState.pending), store.create(11)!!.let { listOf(it.answerText, it.state) })
    store.removeOutdatedInput(11, 1) // revision 2 is newer than the synced 1: kept
    assertEquals("B", store.create(11)!!.answerText)
    store.removeOutdatedInput(11, 2) // synced: the server's copy is back
    assertEquals(AnswerState.wrong, store.create(11)!!.state)
    assertEquals(null, store.create(99))
  }

  private fun shows(host: AppHost, text: String) = host.texts().any { text in it }

  private inline fun <reified T : View> View.findAll(): List<T> = descendants(this).filterIsInstance<T>()

  private fun descendants(view: View): List<View> =
    listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()
}
