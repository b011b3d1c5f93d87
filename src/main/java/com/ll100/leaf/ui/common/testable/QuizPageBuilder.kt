package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.Playlist
import com.ll100.leaf.model.TestPaperEntry

/**
 * Splits a paper into pages, in entry order. A question gets a page of its own (a speakable page
 * for a spoken question), except that questions of one suite that follow each other share a page.
 * An audio suite goes on the page of its first question, with the suite as that page's playlist;
 * any other suite gets a suite page, and an entry whose suite is unknown a text page.
 */
class QuizPageBuilder(private val context: PaperContext) {
    private val pageList = mutableListOf<PaperPage>()
    val pages: List<PaperPage>
        get() = pageList
    private val suitePages = SuiteQuestionLoader()
    private val questionPages = FinishedPageQuery()

    fun prepare() {
        var audioSuite: Pair<TestPaperEntry, Suite>? = null
        for (entry in context.paper.testPaperEntries) {
            if (entry.type == EntryType.suite) {
                audioSuite?.let { pageList.add(TextEntryPage(it.first)) }
                audioSuite = null
                val suite = context.suites.find(entry.suiteId)
                when {
                    suite == null -> pageList.add(TextEntryPage(entry).apply { text = partitionName(entry) })
                    suite.mediaType == MediaType.audio -> audioSuite = entry to suite
                    else -> pageList.add(SuitePage(entry, suite).also { suitePages.add(it) })
                }
                continue
            }
            val question = context.questions.find(entry.questionId) ?: continue
            val last = pageList.lastOrNull() as? QuestionsPage
            if (audioSuite == null && last != null && question.suiteId != null &&
                last.questions.last().suiteId == question.suiteId && (last is SpeakablePage) == question.isSpeakable) {
                last.add(entry, question)
                continue
            }
            val first = audioSuite?.first ?: entry
            val page = if (question.isSpeakable) SpeakablePage(first, question) else QuestionEntryView(first, question)
            audioSuite?.let { (_, suite) ->
                page.entries.add(entry)
                if (!question.isSpeakable) page.mediaPlaylist = Playlist("suite-" + suite.id).apply { add(suite) }
            }
            audioSuite = null
            pageList.add(page)
            questionPages.add(page)
        }
        audioSuite?.let { pageList.add(TextEntryPage(it.first)) }
    }

    private fun partitionName(entry: TestPaperEntry): String {
        return context.paper.testPaper.partitions.find { it.id == entry.partitionId }?.name.orEmpty()
    }

    fun pages(): List<PaperPage> = pageList

    fun questions(): List<PaperPage> = pageList

    fun load() = prepare()

    fun build() = prepare()

    fun suitePageRepo(): SuiteQuestionLoader = suitePages

    fun questionPageRepo(): FinishedPageQuery = questionPages
}
