/*
 * Builds a Gson set up for the app's model classes. It maps field names to snake_case, registers
 * custom adapters for dates, files, numbers, enums and questions, and adds polymorphic factories
 * that choose a subclass from a discriminator field. Every fromJson and toJson variant calls
 * createGson again, so each call works with a fresh, separately configured instance. The plain and
 * numbered method pairs forward to the same Gson calls, and all output is pretty-printed.
 */
package com.ll100.leaf.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ll100.leaf.model.Heading3Node
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.SpeechText
import com.ll100.leaf.model.Heading1Node
import com.ll100.leaf.model.TableCellNode
import com.ll100.leaf.model.Category
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.RepeatText
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.ContentType
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.DividerNode
import com.ll100.leaf.model.HeaderNode
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.Heading4Node
import com.ll100.leaf.model.InlineGroupNode
import com.ll100.leaf.model.InputGroupElement
import com.ll100.leaf.model.InputNode
import com.ll100.leaf.model.Heading2Node
import com.ll100.leaf.model.TableNode
import com.ll100.leaf.model.SectionNode
import com.ll100.leaf.model.BulletListNode
import com.ll100.leaf.model.Reference
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.ParentNode
import com.ll100.leaf.model.Person
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.RevisionState
import com.ll100.leaf.model.RubyContent
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.DetailsNode
import com.ll100.leaf.model.TableRowNode
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.ParagraphNode
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.Teacher
import com.ll100.leaf.model.ImageNode
import com.ll100.leaf.model.ListItemNode
import com.ll100.leaf.model.OrderedListNode
import com.ll100.leaf.model.Level
import org.apache.commons.math3.fraction.BigFraction
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import java.io.File
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Date

object JsonCodec {
  /**
   * For a field declared as Person, the type value Student or Teacher picks the subclass. The
   * factory writes that label back when serializing and rejects a label that is not registered.
   */
  private val personAdapterFactory = RuntimeTypeAdapterFactory.of<Person>(Person::class.java, "type")
      .registerSubtype(Student::class.java, "Student")
      .registerSubtype(Teacher::class.java, "Teacher")

  /**
   * ContentNode and ContentNode2 both read the node key but with separate label sets. Which set
   * applies depends on the declared Java type of the field, not on the JSON content.
   */
  private val blockAdapterFactory = RuntimeTypeAdapterFactory.of<ContentNode>(ContentNode::class.java, "node")
      .registerSubtype(RubyContent::class.java, "span")
      .registerSubtype(ImageNode::class.java, "image")
      .registerSubtype(InputNode::class.java, "input")
      .registerSubtype(InputGroupElement::class.java, "input-group")
      .registerSubtype(InlineGroupNode::class.java, "inline-group")

  /**
   * The labels follow HTML tag names, so a JSON tree of tags maps one-to-one onto the ContentNode2
   * subclasses.
   */
  private val elementAdapterFactory = RuntimeTypeAdapterFactory.of<ContentNode2>(ContentNode2::class.java, "node")
      .registerSubtype(ParentNode::class.java, "div")
      .registerSubtype(ParagraphNode::class.java, "p")
      .registerSubtype(Heading1Node::class.java, "h1")
      .registerSubtype(Heading2Node::class.java, "h2")
      .registerSubtype(Heading3Node::class.java, "h3")
      .registerSubtype(Heading4Node::class.java, "h4")
      .registerSubtype(DetailsNode::class.java, "details")
      .registerSubtype(DividerNode::class.java, "hr")
      .registerSubtype(HeaderNode::class.java, "header")
      .registerSubtype(SectionNode::class.java, "section")
      .registerSubtype(TableNode::class.java, "table")
      .registerSubtype(TableRowNode::class.java, "tr")
      .registerSubtype(TableCellNode::class.java, "td")
      .registerSubtype(OrderedListNode::class.java, "ol")
      .registerSubtype(BulletListNode::class.java, "ul")
      .registerSubtype(ListItemNode::class.java, "li")

  /**
   * Courseware2 shares the type key with Person but resolves it against its own five labels.
   */
  private val contentAdapterFactory = RuntimeTypeAdapterFactory.of<Courseware2>(Courseware2::class.java, "type")
      .registerSubtype(TestPaper::class.java, "TestPaper")
      .registerSubtype(ListenText::class.java, "ListenText")
      .registerSubtype(Reference::class.java, "Reference")
      .registerSubtype(RepeatText::class.java, "RepeatText")
      .registerSubtype(SpeechText::class.java, "SpeechText")

  /**
   * LOWER_CASE_WITH_UNDERSCORES maps a property such as createdAt to created_at in both
   * directions. File uses a hierarchy adapter, so its subclasses are covered too, whereas the
   * other adapters match their exact type only. Some enum adapters receive a constant and two
   * receive a map from an extra string to a constant.
   */
  fun createGson(): Gson {
    return GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(Date::class.java, ISO8601JsonAdapter())
        .registerTypeHierarchyAdapter(File::class.java, FileJsonAdapter())
        .registerTypeAdapter(BigDecimal::class.java, BigDecimalJsonAdapter())
        .registerTypeAdapter(BigFraction::class.java, BigFractionJsonAdapter())
        .registerTypeAdapter(ScoreRule::class.java, GsonEnumTypeAdapter(ScoreRule.score))
        .registerTypeAdapter(QuestionType::class.java, GsonEnumTypeAdapter(null, hashMapOf("text" to QuestionType.textarea)))
        .registerTypeAdapter(AnswerState::class.java, GsonEnumTypeAdapter(AnswerState.processed))
        .registerTypeAdapter(Category::class.java, GsonEnumTypeAdapter<Category>())
        .registerTypeAdapter(EntryType::class.java, GsonEnumTypeAdapter(null, hashMapOf("content" to EntryType.suite)))
        .registerTypeAdapter(ScoreType::class.java, GsonEnumTypeAdapter(ScoreType.percent))
        .registerTypeAdapter(Level::class.java, GsonEnumTypeAdapter<Level>())
        .registerTypeAdapter(ContentType::class.java, GsonEnumTypeAdapter(ContentType.normal))
        .registerTypeAdapter(MediaType::class.java, GsonEnumTypeAdapter<MediaType>())
        .registerTypeAdapter(RevisionState::class.java, GsonEnumTypeAdapter<RevisionState>())
        .registerTypeAdapter(Question::class.java, QuestionAdapter())
        .registerTypeAdapterFactory(personAdapterFactory)
        .registerTypeAdapterFactory(blockAdapterFactory)
        .registerTypeAdapterFactory(elementAdapterFactory)
        .registerTypeAdapterFactory(contentAdapterFactory)
        .setPrettyPrinting().create()
  }

  /**
   * The Type overload serves generic targets such as lists, where a Class would lose the element
   * type. T is not checked and is taken from the call site.
   */
  fun <T : Any> fromJson2(json: String, type: Type): T {
    val gson = createGson()
    return gson.fromJson(json, type)
  }

  /**
   * With a Type, fromJson and fromJson2 behave identically, because this one simply forwards.
   */
  fun <T : Any> fromJson(json: String, type: Type): T = fromJson2(json, type)

  /**
   * With a Class the result type follows from it, so callers need not name T.
   */
  fun <T : Any> fromJson(json: String, type: Class<T>): T = createGson().fromJson(json, type)

  /**
   * Identical to the Class overload of fromJson above.
   */
  fun <T : Any> fromJson2(json: String, type: Class<T>): T = createGson().fromJson(json, type)

  /**
   * Serializes using the runtime class of src. A null src gives the JSON text null.
   */
  fun <T : Any?> toJson(src: T): String = toJson2(src)

  fun <T : Any?> toJson2(src: T): String {
    return createGson().toJson(src)
  }

  /**
   * Serializes against the given declared type instead of src's runtime class, so Gson picks the
   * adapter registered for that type.
   */
  fun <T> toJsonWithType(src: T, type: Type): String {
    val gson = createGson()
    return gson.toJson(src, type) 
  }
}
