package com.ll100.leaf.ui.common.testable

import android.content.Context
import com.ll100.leaf.audio.tts.Synthesizer
import com.ll100.leaf.model.ErrorbagRecord
import com.ll100.leaf.model.Grouper
import com.ll100.leaf.model.IdCollector
import com.ll100.leaf.model.ListQuery
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.utils.AudioPlayer

/**
 * What the pages of one paper share: the paper with its questions and suites looked up by id,
 * the entries looked up by question id, the players, and the rules of the sitting (exam countdown,
 * published scores).
 */
class PaperContext(val context: Context) {
    @set:JvmName("subjectCodeValue")
    var subjectCode: String? = null
    var audioPlayer = AudioPlayer()
    val synthesizer by lazy { Synthesizer(context) }

    lateinit var paper: TestPaperInfo
    var questions = IdCollector()
    var suites = SuiteRepo()
    val answers = Grouper<Long, TestPaperEntry> { it.questionId ?: -1L }

    var isExam = false
    var remainingSeconds = 0
    var countdownEnabled = false
    var allowStudentsPublishedScore = true

    /**
     * Spoken questions whose answers are all filled are not asked again.
     */
    var skipsFilledAnswers = false

    /**
     * Seconds left for the sitting, set only while an exam counts down.
     */
    @get:JvmName("timeLimitValue")
    val timeLimit: Int?
        get() = if (countdownEnabled) remainingSeconds else null

    /**
     * An exam keeps its listening progress on the server and lets each recording play once.
     */
    val syncProgress: Boolean
        get() = isExam
    val isPlaybackRestricted: Boolean
        get() = isExam

    /**
     * Scores and answers are shown only when the teacher publishes them.
     */
    val visible: Boolean
        get() = allowStudentsPublishedScore

    /**
     * Recordings are scored on the device (EvaluateMode), not sent for scoring one by one.
     */
    fun shouldUploadRecording(): Boolean = false

    // The names the pages call these by.
    val tracker get() = audioPlayer
    fun questions() = questions
    fun suites() = suites
    fun audioPlayer() = audioPlayer
    fun bindPlayer(player: AudioPlayer) { audioPlayer = player }
    fun setSubjectCode(code: String?) { subjectCode = code }
    fun getTimeLimit() = timeLimit
    fun isExamMode() = isExam
    fun isSkipAnswered() = skipsFilledAnswers
    fun getQuestionStore() = Store(questions)
    fun getPapers() = Store(questions)
    fun getScores() = Store(suites)
    fun getUserInputs() = Store(answers, { paper.testPaperEntries })
    fun getStatus() = Status(audioPlayer)
    val questionPage get() = this
    val questionRepo get() = questions
    val requireAnswerPage get() = this
    val answerRepo get() = answers
    fun getSuiteStore() = Store(suites)

    /**
     * The paper's questions or suites as the speakable page reads them: all of them, or one by id.
     */
    class Store<T>(private val index: Any, private val items: () -> List<T>) {
        constructor(repo: ListQuery<T>) : this(repo, { repo.source() })

        fun getItems() = items()
        fun getIndex() = this
        @Suppress("UNCHECKED_CAST")
        fun withId(id: Long) = (index as ListQuery<T>).find(id)
    }

    /**
     * The paper's player as the screen pauses and releases it.
     */
    class Status(private val player: AudioPlayer) {
        fun pause() = player.pause()
        fun dispose() = player.release()
    }

    companion object {
        val factory get() = this

        fun forQuiz(quiz: TestPaperInfo, context: Context) = create(quiz, context)

        fun create(info: TestPaperInfo, context: Context): PaperContext {
            return PaperContext(context).apply {
                paper = info
                questions = info.buildQuestionRepo()
                suites = info.buildSuiteRepo()
                info.testPaperEntries.forEach { answers.add(it) }
            }
        }

        /**
         * The context of one error-bag question, with its suite.
         */
        fun create(record: ErrorbagRecord, context: Context): PaperContext {
            return PaperContext(context).apply {
                questions.add(record.question)
                record.questionSuite?.let { suites.add(it) }
            }
        }
    }
}
