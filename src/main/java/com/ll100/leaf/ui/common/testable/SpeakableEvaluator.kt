/*
 * Scores recorded spoken answers for the questions on a test page and stores them as user inputs.
 * Binding runs evaluate at once: evaluateQuestions turns each kept question's recording into an
 * InputRecord, using a recognizer or engine chosen by question type and subject. combineResults
 * then turns each record into a UserInput, converting the PCM recording to m4a where no uploaded
 * audio exists, and saves it to data. Questions are processed one after another through concat. On
 * success the audio cache is cleared and the paper reset; on failure the panel switches to a retry
 * state that re-runs the whole chain.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.InlineGroupNode
import com.ll100.leaf.model.InputGroupElement
import com.ll100.leaf.model.Node
import com.ll100.leaf.model.ParentNode
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.RubyContent
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.speech.recognition.ChineseRecognizer
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.ui.common.widget.BridgeWebViewClient
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.vendor.speech.ChoiceResult
import com.ll100.leaf.vendor.speech.ItemResult
import com.ll100.leaf.vendor.speech.LeafSkEgnManager
import com.ll100.leaf.vendor.speech.NotEnoughDataException
import com.ll100.leaf.vendor.speech.OpenOverallResult
import com.ll100.leaf.vendor.speech.SkEgnResult
import io.reactivex.Observable
import io.reactivex.functions.Function
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.util.LinkedList

/**
 * recordFiles maps a question id to the path of its raw recording. engineType is passed unchanged
 * to every LeafSkEgnManager call below.
 */
class SpeakableEvaluator (
  private val recordFiles: Map<Long, String>,
  private val page: QuestionEntryView,
  private val paperContext: PaperContext,
  val data: InputAnswerStore,
  private val recordingDir: File,
  private val controller: TestablePageFragment,
  private val engineType: Int,
  private val bridge: BridgeWebViewClient
) : ControllerBase() {

  /**
   * Wires the panel buttons, then starts an evaluation straight away, so one also runs before any
   * retry tap.
   */
  override fun bindController(controller: TestablePageFragment) {
    super.bindController(controller)

    panel.onButtonClick(panel.evaluatorLeftButton) {
      // Only a dialog result of 0 passes the filter; any other choice leaves the cache and page
      // untouched.
      controller.containerActivity.confirmDialog("是否重做该大题？", " 放弃后将不保存", "确定", "取消").filter { it == 0 }.doOnNext {
        controller.clearAudioCache()
        controller.showFinish()
      }.subscribe().addToComposite(disposables)
    }

    // Errors on the tap stream go to an empty handler, so they never reach the user. Failures
    // inside evaluate are reported by evaluate itself.
    panel.actionButtonTap(QuestionSpeakablePanel.ButtonState.retry).subscribe({
      evaluate(controller)
    }, { }).addToComposite(disposables)
    evaluate(controller)
  }

  /**
   * Looks up the InputRecord by question id, not input id. With no match, the score, text, raw
   * data and details are all left null.
   */
  fun buildUserInput(input: AnswerInput2, speakableResults: List<InputRecord>): Observable<UserInput> {
    val userInput = UserInput(input)

    val record = speakableResults.firstOrNull { it.id == input.questionId }
    userInput.answerMatchRate = record?.overallScore?.toInt()
    userInput.answerText = record?.label
    userInput.rawData = record?.description
    userInput.details = record?.scoreResult?.toSpeakableInputDetail()

    val answer = controller.paperPageData.findAnswer(input.id)
    // If the answer already has uploaded audio, no local m4a is made and the UserInput is returned
    // as is.
    if (answer?.answerAudioUrl != null) {
      return Observable.just(userInput)
    }

    val targetPath = FileUtils.createTempFile(".m4a", recordingDir).absolutePath
    // The temp file already exists at this point, even when the recording is missing and an error
    // is returned.
    val recordPath = recordFiles[input.questionId] ?: return Observable.error(LeafException("音频文件缺失, 需要重新跟读. 请先检查录音权限是否开启, 或者磁盘空间是否已满."))
    return SkEgnResult.pcmToM4a(recordPath, targetPath).map {
      userInput.localAudioUrl = targetPath
      userInput
    }
  }

  fun evaluateQuestions(): Observable<List<InputRecord>> {
    // Questions that are already fully answered are skipped unless a new recording exists
    val list = page.questions.filter {
      val answers = controller.paperPageData.findAnswers(listOf(it))
      // With skipsFilledAnswers off, allFilled is always false and every question is kept.
      val allFilled = paperContext.skipsFilledAnswers && answers.none { answer -> answer.state == AnswerState.unfilled }
      !allFilled || recordFiles.get(it.id) != null
    }

    return list.map {  question ->
      val recordPath = recordFiles.get(question.id)

      // The plain return exits evaluateQuestions itself, not just this lambda, so one missing file
      // makes the whole result a single error.
      if (FileUtils.fileLength(recordPath) < 0L) {
        return Observable.error(LeafException("未找到音频文件"))
      }

      if (question.type == QuestionType.speech) {
        if (paperContext.subjectCode == "chinese") {
          // Chinese speech yields only recognized text as the label, with no score.
          return@map recognizeChinese(recordPath!!).map { InputRecord(id = question.id, overallScore = null, label = it, description = null, scoreResult = null) }
        } else if (paperContext.subjectCode == "english") {
          return@map recognizeEnglish(recordPath!!).map { resultJson ->
            val recognition = JSONObject(resultJson).getJSONObject("result").getString("recognition")
            InputRecord(id = question.id, overallScore = null, label = recognition, description = resultJson, scoreResult = null)
          }
        } else {
          // Other subjects fail at once, and concat stops there, so later questions are not
          // evaluated.
          return@map Observable.create<String> { it.onError(LeafException("不支持该学科")) }.map { InputRecord(id = question.id, overallScore = null, label = it, description = null, scoreResult = null) }
        }
      }
      else if (question.type == QuestionType.dialog) {
        // Dialog questions are scored by choice recognition against the first input's evaluation
        // answers.
        return@map recognizeChoice(recordPath!!, question.inputs.first().evaluationAnswers, bridge).map { resultJson ->
          val choiceResult = JsonCodec.fromJson(JSONObject(resultJson).getString("result"), ChoiceResult::class.java)
          // The result JSON comes back from the bridge request in recognizeChoice, not straight
          // from the engine.
          val score = choiceResult.getOverall(BigDecimal(0.94))
          InputRecord(id = question.id, overallScore = score, label = null, description = resultJson, scoreResult = null)
        }
      }
      else if (question.type == QuestionType.shengtong_open) {
        return@map evaluateOpenQuestion(recordPath!!, question).map { resultJson ->
          val openResult = JsonCodec.fromJson(JSONObject(resultJson).getString("result"), OpenOverallResult::class.java)
          val score = openResult.getOverall(BigDecimal(0.94))
          InputRecord(id = question.id, overallScore = score, label = null, description = resultJson, scoreResult = null)
        }
      }
      else {
        // Without evaluation answers, the question's own text forms one reference, made by joining
        // collected fragments with no separator.
        val refTexts = question.inputs.first().evaluationAnswers?: listOf(collectTexts(question.formattedContent).joinToString(""))
        if (paperContext.subjectCode == "chinese") {
          return@map evaluateParagraph(recordPath!!, refTexts, "para.eval.cn").map { resultJson ->
            val itemResult = JsonCodec.fromJson(JSONObject(resultJson).getString("result"), ItemResult::class.java)
            itemResult.tmpPcmFile = File(recordPath)
            // The stored score uses generate(1), while scoreFromJson picks the best attempt with
            // 0.94, so ranking and stored score can differ.
            itemResult.generate(BigDecimal(1))
            val score = BigDecimal(itemResult.score)
            InputRecord(id = question.id, overallScore = score, label = null, description = resultJson, scoreResult = itemResult)
          }
        } else if (paperContext.subjectCode == "english") {
          return@map evaluateParagraph(recordPath!!, refTexts, "para.eval").map { resultJson ->
            val itemResult = JsonCodec.fromJson(JSONObject(resultJson).getString("result"), ItemResult::class.java)
            itemResult.tmpPcmFile = File(recordPath)
            itemResult.generate(BigDecimal(1))
            val score = BigDecimal(itemResult.score)
            InputRecord(id = question.id, overallScore = score, label = null, description = resultJson, scoreResult = itemResult)
          }
        } else {
          return@map Observable.create<String> { it.onError(LeafException("不支持该学科")) }.map { InputRecord(id = question.id, overallScore = null, label = it, description = null, scoreResult = null) }
        }
      }
    }
    .let { Observable.concat(it) }
    .toList()
    .toObservable()
  }

  /**
   * The recognizer is given the activity context and the recording path.
   */
  fun recognizeChinese(path: String): Observable<String> {
    return ChineseRecognizer(controller.activityContext, path).recognize()
  }

  fun recognizeChoice(path: String, list: List<String>?, bridge: BridgeWebViewClient): Observable<String> {
    // Alternatives are joined with "|", and each "[ANY]" is replaced by a fixed word. A null list
    // gives an empty reference.
    val refText = list?.joinToString("|") { it.replace("[ANY]", "anarchy") } ?: ""

    return LeafSkEgnManager(controller.containerActivity)
      .evaluate("choice.rec", refText, 0, path, engineType)
      .flatMap {
        // The bridge gets both the original alternatives and the raw engine JSON. Its reply is the
        // string parsed by the dialog branch.
        val map = mapOf<String, Any?>("ref_texts" to list, "skegn_raw_json" to it)
        bridge.sendRequest("fix_skegn_choice", JsonCodec.toJson(map))
      }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .onErrorResumeNext(Function { e -> if (e is NotEnoughDataException) Observable.just("") else Observable.error<String>(e) })
  }

  fun recognizeEnglish(path: String): Observable<String> {
    return LeafSkEgnManager(controller.containerActivity)
      .evaluate("asr.rec", "", 0, path, engineType)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .onErrorResumeNext(Function { e -> if (e is NotEnoughDataException) Observable.just("") else Observable.error<String>(e) })
  }

  /**
   * Evaluates the same recording once per reference text, one after another, and keeps the JSON
   * with the highest score.
   */
  fun evaluateParagraph(path: String, list: List<String>?, coreType: String): Observable<String> = list?.map {
      LeafSkEgnManager(controller.containerActivity)
      .evaluate(coreType, it, 0, path, engineType)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .onErrorResumeNext(Function { e -> if (e is NotEnoughDataException) Observable.just("") else Observable.error<String>(e) })
  }.let { Observable.concat(it.orEmpty()) }.reduce { t1, t2 ->
        if (scoreFromJson(t1).compareTo(scoreFromJson(t2)) > 0) {
          t1
        } else {
          t2
        }
      }
      .toObservable()

  fun evaluateOpenQuestion(path: String, question: Question): Observable<String> {
    val evaluationAnswers = question.inputs.first().evaluationAnswers
    // Builds the reference the same way as recognizeChoice, then passes the question's open type
    // and keypoints to evaluateOpen.
    val refText = evaluationAnswers?.joinToString("|") { it.replace("[ANY]", "anarchy") } ?: ""

    return LeafSkEgnManager(controller.containerActivity)
        .evaluateOpen("open.eval", refText, question.shengtongOpenType, path, engineType, question.keypoints)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(Function { e -> if (e is NotEnoughDataException) Observable.just("") else Observable.error<String>(e) })
  }

  /**
   * Collects text depth-first, in document order. The checks are separate ifs, so a node matching
   * several types is visited once for each.
   */
  fun collectTexts(nodes: List<Node>): ArrayList<String> {
    val list = ArrayList<String>()
    for (node in nodes) {
      if (node is ParentNode) {
        list.addAll(collectTexts(node.children))
      }
      if (node is InlineGroupNode) {
        list.addAll(collectTexts(node.children))
      }
      if (node is InputGroupElement) {
        for (child in node.contentChildren) {
          // A content child with a null token throws here.
          list.addAll(child.token!!.texts)
        }
      }
      if (node is RubyContent) {
        list.addAll(collectTexts(node.children))
      }
    }
    return list
  }

  /**
   * Puts the panel into a busy state with its control button disabled before the work starts. Only
   * the error path enables it again.
   */
  fun evaluate(controller: TestablePageFragment) {
    panel.resetWithPrompt("正在处理请稍后")
    panel.evaluatorControlButton.setEnabled(false)
    panel.hideLeftButton()

    // subscribeOn io applies to the whole chain, but the engine calls each move their results back
    // to the main thread.
    evaluateQuestions()
      .flatMap { combineResults(it) }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        controller.clearAudioCache()
        controller.resetPaper()
      }, { e ->
        controller.containerActivity.alertError(e)
        // The retry tag makes the next control-button tap reach the retry handler set in
        // bindController.
        panel.setButtonTag(QuestionSpeakablePanel.ButtonState.retry)
        panel.setPromptText("处理失败请重试")
        panel.evaluatorControlButton.setEnabled(true)
        panel.showLeftButton("重新答题")

      })
      .addToComposite(disposables)
  }

  /**
   * Wraps each buildUserInput in Observable.create, so no conversion starts until concat
   * subscribes to it.
   */
  fun combineResults(speakableResults: List<InputRecord>): Observable<Any> {
    val list = LinkedList<Observable<UserInput>>()
    for (question in page.questions.filter {
      val answers = controller.paperPageData.findAnswers(listOf(it))
      val allFilled = paperContext.skipsFilledAnswers && answers.none { answer -> answer.state == AnswerState.unfilled }
      !allFilled || recordFiles.get(it.id) != null
    }) {
      list.add(Observable.create<UserInput> { emitter ->
        buildUserInput(question.inputs.first(), speakableResults).subscribe({ r ->
          data.saveUserInput(r)
          emitter.onNext(r)
          emitter.onComplete()
        }, { e ->
          emitter.onError(e)
        })
      })
    }
    // Collects all inputs only to wait for completion, then maps the list to Unit, so callers get
    // one empty signal.
    return Observable.concat(list).toList().toObservable().map<Any> { }
  }

  /**
   * Reads the top-level result field as an ItemResult and returns its score after generate(0.94).
   */
  private fun scoreFromJson(json: String): BigDecimal {
    val string = JSONObject(json).getString("result")
    val itemResult = JsonCodec.fromJson(string, ItemResult::class.java)
    itemResult.generate(BigDecimal(0.94))
    return BigDecimal(itemResult.score)
  }
}
