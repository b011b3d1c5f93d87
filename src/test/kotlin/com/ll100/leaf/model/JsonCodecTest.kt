/*
 * Checks how JsonCodec turns server JSON into the model classes, using one statistic document and
 * a few small ones. The node tag picks the class of each content node, and the type tag picks the
 * subclass of courseware and people. Enum values that are unknown or aliased map to fixed
 * constants, and fraction and decimal strings become BigFraction and BigDecimal. The tests also
 * check the visitor dispatch, the scoring of inputs by weight, and a round trip back to JSON with
 * its type tag.
 */
package com.ll100.leaf.model

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.utils.JsonCodec
import org.apache.commons.math3.fraction.BigFraction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

class JsonCodecTest {
  /**
   * Lets the JSON be written with single quotes; no text in it may contain an apostrophe.
   */
  private fun json(text: String) = text.replace('\'', '"')

  // A statistic row as the server sends it: a test paper and one question with nested content.
  private val statistic = json("""{
    'id': 7, 'clazz_wrong_percent': '12.50',
    'courseware': {'type': 'TestPaper', 'id': 5, 'name': 'Unit 1', 'token': 'tp-5', 'standard': 'rank',
      'created_at': '2019-09-01T08:00:00.000+08:00', 'partitions': [{'id': 1, 'name': 'Listening', 'estimate_time': 600}]},
    'question': {'id': 11, 'type': 'text', 'score_rule': 'bonus', 'category': {'id': 3, 'group': 'g', 'name': 'Grammar'},
      'inputs': [{'id': 21, 'question_id': 11, 'weight': '1/3'}, {'id': 22, 'question_id': 11, 'weight': 2}],
      'formatted_content': [
        {'node': 'header', 'children': [{'node': 'h2', 'children': [{'node': 'span', 'content_children': [{'content': 'Read'}]}]}]},
        {'node': 'p', 'style': ['tp-text-center'], 'extra': {'position': '1', 'time': 1.5}, 'children': [
          {'node': 'span', 'ruby': 'dú', 'content_children': [{'content': ', then', 'width': ['self-half']}]},
          {'node': 'input-group', 'children': [{'node': 'input'}], 'content_children': [{'content': 'cat'}]},
          {'node': 'image', 'src': 'data:image/png;base64,AA', 'ratio': '4:3', 'vertical_align': '-0.5ex'},
          {'node': 'inline-group', 'children': [{'node': 'span', 'content_children': []}]}]},
        {'node': 'ol', 'children': [{'node': 'li', 'position': 1, 'children': [{'node': 'div', 'children': []}]}]},
        {'node': 'hr'},
        {'node': 'table', 'children': [{'node': 'tr', 'children': [{'node': 'td', 'children': []}]}]}]}}""")

  @Test
  fun blockAndInlineNodesFollowTheirNodeTags() {
    val parsed = JsonCodec.fromJson(statistic, QuestionStatistic::class.java)
    val blocks = parsed.question.formattedContent
    // The five block tags header, p, ol, hr and table come out as five node classes, in source
    // order.
    assertEquals(listOf(HeaderNode::class, ParagraphNode::class, OrderedListNode::class, DividerNode::class, TableNode::class),
        blocks.map { it::class })

    // "h2" gives a Heading2Node of level 2, and "span" gives a RubyContent.
    val heading = (blocks[0] as HeaderNode).children.single() as Heading2Node
    assertEquals(2, heading.level)
    assertEquals("Read", (heading.children.single() as RubyContent).contentChildren.single().content)

    val paragraph = blocks[1] as ParagraphNode
    assertEquals(listOf("tp-text-center"), paragraph.style)
    assertEquals(1.5, paragraph.extra!!.time!!, 0.0)
    val inline = paragraph.children
    assertEquals(listOf(RubyContent::class, InputGroupElement::class, ImageNode::class, InlineGroupNode::class), inline.map { it::class })
    // True because the first content text begins with a comma.
    assertEquals(true, inline[0].startWithPunctuation())
    assertEquals(listOf("self-half"), (inline[0] as RubyContent).contentChildren.single().width)
    assertTrue((inline[1] as InputGroupElement).children.single() is InputNode)
    assertEquals("-0.5ex", (inline[2] as ImageNode).verticalAlign)
    // The inline group's span child is also parsed as a RubyContent.
    assertTrue(inline[3].children.single() is RubyContent)

    val item = (blocks[2] as OrderedListNode).children.single()
    assertEquals(1, item.position)
    // "div" has no class of its own here and comes out as a plain ParentNode.
    assertTrue(item.children.single() is ParentNode)
    assertTrue((blocks[4] as TableNode).children.single().children.single() is TableCellNode)

    // accept() reaches the visitor method named after the node's class
    val visited = mutableListOf<String>()
    // Only three visit methods are overridden; the list and table nodes reach methods that record
    // nothing, so three labels are collected.
    val visitor = object : NodeVisitor() {
      override fun visitHeaderNode(node: HeaderNode) { visited.add("document") }
      override fun visitParagraphNode(node: ParagraphNode) { visited.add("p") }
      override fun visitDividerNode(node: DividerNode) { visited.add("hr") }
    }
    blocks.forEach { it.accept(visitor) }
    assertEquals(listOf("document", "p", "hr"), visited)
  }

  @Test
  fun typeTagPicksCoursewareAndPerson() {
    val parsed = JsonCodec.fromJson(statistic, QuestionStatistic::class.java)
    // The courseware's "TestPaper" type tag picks the TestPaper subclass.
    val paper = parsed.courseware as TestPaper
    assertEquals("tp-5", paper.token)
    assertEquals(ScoreType.rank, paper.standard)
    assertEquals(600L, paper.partitions.single().estimateTime)
    // The offset in created_at is applied, so the value is epoch milliseconds in UTC.
    assertEquals(1567296000000L, paper.createdAt!!.time)
    // BigDecimal.equals compares scale, so the string "12.50" must keep its two decimals to match.
    assertEquals(BigDecimal("12.50"), parsed.clazzWrongPercent)
    // The check depends on the writer putting a space after the colon.
    assertTrue(JsonCodec.toJsonWithType(paper, Courseware2::class.java).contains("\"type\": \"TestPaper\""))

    // The TypeToken keeps the element type Person, so each element is built from its own type tag.
    val people: List<Person> = JsonCodec.fromJson(json("""[{'type': 'Student', 'id': 1, 'name': 'Li Lei', 'is_actived': true},
        {'type': 'Teacher', 'id': 2, 'name': 'Ms Wang'}]"""), object : TypeToken<List<Person>>() {}.type)
    val student = people[0] as Student
    assertEquals("Li Lei", student.name)
    assertTrue(student.isActived)
    assertEquals("Ms Wang", (people[1] as Teacher).name)
  }

  @Test
  fun enumsFallBackToDefaultsAndAliases() {
    val question = JsonCodec.fromJson(statistic, QuestionStatistic::class.java).question
    // The "text" question type reads as QuestionType.textarea.
    assertEquals(QuestionType.textarea, question.type)
    // "bonus" comes out as ScoreRule.score.
    assertEquals(ScoreRule.score, question.scoreRule)
    assertEquals("Grammar", question.category.title)
    // weights 1/3 and 2 share a score of 7: the first input gets 7 × (1/3) / (7/3) = 1
    assertEquals(BigFraction.ONE, question.inputScore(21, BigFraction(7)))

    val sheet = JsonCodec.fromJson(json("""{'token': 't', 'answer_inputs': [
        {'question_id': 11, 'state': 'wrong', 'score': '1/2'}, {'question_id': 12, 'state': 'being_checked'}]}"""),
        StudentHomework::class.java)
    // "being_checked" reads as AnswerState.processed.
    assertEquals(listOf(AnswerState.wrong, AnswerState.processed), sheet.answerInputs.map { it.state })
    // The string "1/2" parses as a fraction, and an input without a score stays null.
    assertEquals(BigFraction(1, 2), sheet.answerInputs[0].score)
    assertNull(sheet.answerInputs[1].score)
    // Only question 11, the one in the wrong state, is listed.
    assertEquals(listOf(11L), sheet.wrongQuestionIds())
  }
}
