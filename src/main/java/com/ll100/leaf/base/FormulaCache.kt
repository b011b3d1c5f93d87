/*
 * Gathers every image-node formula reachable from a list of content models, converts those not yet
 * cached through a web-view bridge, and stores each converted node as a JSON file in the app's
 * external "formula" directory. prepareFormulas drives the path: collectFormulas walks the models
 * with a FormulaCollectorVisitor, and duplicates are then removed. convertUncached sends batches
 * to the bridge, and FormulaBatchConverter hands each result to cacheFormula. The in-memory map
 * decides what counts as cached, and loadFormula reads only formulas recorded there, so files left
 * from earlier runs are not found while the map is empty.
 */
package com.ll100.leaf.base

import android.content.Context
import com.ll100.leaf.model.ErrorbagRecord
import com.ll100.leaf.model.ImageElement
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.PaperPageData
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.QuestionDetail2
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.widget.BridgeWebViewClient
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.utils.Md5Hasher
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import java.io.File
import java.io.Serializable

class FormulaCache(private val appContext: Context) {
    /**
     * Insertion-ordered map from formula text to its file name, the hash from Md5Hasher.md5. It is
     * filled only by cacheFormula and emptied by clearCache.
     */
    private val fileNameByFormula: MutableMap<String, String> = LinkedHashMap()

    private fun collectFormulas(models: List<Serializable>): List<String> {
        val collector = FormulaCollectorVisitor()
        // Null entries are skipped, and a model of any type not listed below throws a
        // RuntimeException.
        for (model in models.filterNotNull()) {
            when (model) {
                is TestPaperInfo -> visitTestPaperInfo(model, collector)
                is Interpretation -> visitInterpretation(collector, model)
                is ErrorbagRecord -> visitErrorbagRecord(collector, model)
                is PaperPageData -> visitTestPaper(collector, model)
                is QuestionDetail -> visitQuestionWithSuite(collector, model)
                is QuestionStatistic -> visitQuestionStatRecord(collector, model)
                is Question -> visitQuestion(collector, model)
                is Suite -> visitSuite(collector, model)
                is TestPaperEntry -> visitTestPaperEntry(collector, model)
                else -> throw RuntimeException("无法处理公式对象 $model")
            }
        }
        // Holds every formula in visit order, repeats included; prepareFormulas removes the
        // duplicates.
        return collector.formulas
    }

    private fun visitInterpretation(visitor: FormulaCollectorVisitor, questionIndex: Interpretation) {
        for (questionDetail in questionIndex.questionDetails) {
            visitQuestionDetail(visitor, questionDetail)
        }
        // The media sources of every suite detail are scanned as well.
        visitor.collectNodes(questionIndex.suiteDetails.flatMap { it.formattedMediaSource })
    }

    private fun visitQuestion(visitor: FormulaCollectorVisitor, question: Question) {
        visitor.collectNodes(question.formattedContent)
        // A missing solution contributes nothing.
        visitor.collectNodes(question.formattedSolution ?: emptyList())
        visitor.collectNodes(question.options.flatMap { it.formattedContent })
    }

    private fun visitQuestionWithSuite(visitor: FormulaCollectorVisitor, questionWithSuite: QuestionDetail) {
        visitQuestion(visitor, questionWithSuite.question)
        visitSuite(visitor, questionWithSuite.suite)
        visitInterpretation(visitor, questionWithSuite.interpretation)
    }

    private fun visitTestPaper(visitor: FormulaCollectorVisitor, paperPageData: PaperPageData) {
        paperPageData.questions.forEach { visitQuestion(visitor, it) }
        paperPageData.questionSuites.forEach { visitSuite(visitor, it) }
        paperPageData.testPaperEntries.forEach { visitTestPaperEntry(visitor, it) }
        visitInterpretation(visitor, paperPageData.interpretation)
    }

    /**
     * A null suite is treated as having no content.
     */
    private fun visitSuite(visitor: FormulaCollectorVisitor, suite: Suite?) {
        visitor.collectNodes(suite?.formattedContent ?: emptyList())
    }

    private fun visitTestPaperEntry(visitor: FormulaCollectorVisitor, testPaperEntry: TestPaperEntry) {
        visitor.collectNodes(testPaperEntry.formattedContent)
    }

    fun visitErrorbagRecord(visitor: FormulaCollectorVisitor, errorbagRecord: ErrorbagRecord) {
        visitQuestion(visitor, errorbagRecord.question)
        visitSuite(visitor, errorbagRecord.questionSuite)
        visitInterpretation(visitor, errorbagRecord.interpretation)
    }

    fun visitQuestionDetail(visitor: FormulaCollectorVisitor, questionDetail: QuestionDetail2) {
        visitor.collectNodes(questionDetail.formattedExplan ?: emptyList())
    }

    fun visitQuestionStatRecord(visitor: FormulaCollectorVisitor, questionStatRecord: QuestionStatistic) {
        visitQuestion(visitor, questionStatRecord.question)
        visitSuite(visitor, questionStatRecord.suite)
        visitQuestionDetail(visitor, questionStatRecord.questionDetails)
    }

    fun visitTestPaperInfo(testPaperInfo: TestPaperInfo, visitor: FormulaCollectorVisitor) {
        testPaperInfo.testPaperEntries.forEach { visitTestPaperEntry(visitor, it) }
        testPaperInfo.questions.forEach { visitQuestion(visitor, it) }
        testPaperInfo.suites.forEach { visitSuite(visitor, it) }
    }

    fun loadFormula(formula: String): ImageElement? {
        val fileName = fileNameByFormula[formula]
        if (fileName != null) {
            val file = getFormulaDirectory()
            val cacheFile = File(file, fileName)
            val fileString = cacheFile.readText()
            return JsonCodec.fromJson2(fileString, ImageElement::class.java)
        }
        return null
    }

    fun isCached(formula: String): Boolean {
        return fileNameByFormula.containsKey(formula)
    }

    // Sends the not yet cached formulas to the bridge for conversion, 13 per request, one request after another
    private fun convertUncached(
        formulas: List<String>,
        bridge: BridgeWebViewClient
    ): Observable<String> {
        // With 30 formulas of which 4 are cached, 26 remain, and chunked(13) gives two batches of
        // 13; 27 would give batches of 13, 13 and 1.
        val uncachedFormulas = formulas.filterNot { isCached(it) }
        if (uncachedFormulas.isNotEmpty()) {
            val batchs = uncachedFormulas.chunked(13)
            val sequentialBatches = batchs.map { batch ->
                val formulaList: Map<String, List<String>> = mapOf("formulaStringList" to batch)
                val formulaListString = JsonCodec.toJson2(formulaList)
                // concat subscribes to each batch only after the previous one completes, so the
                // requests run one at a time.
                bridge.sendRequest("convert_formulas", formulaListString).flatMap(
                    FormulaBatchConverter(batch, this, bridge)
                )
            }
            return Observable.concat(sequentialBatches)
        }

        // Emits one empty string when nothing needs converting, so the reduce in prepareFormulas
        // still receives an item.
        return Observable.just("")
    }

    fun getFormulaDirectory(): File {
        // The !! throws when Android returns null, which happens when external storage is
        // unavailable.
        return appContext.getExternalFilesDir("formula")!!
    }

    fun clearCache() {
        fileNameByFormula.clear()
        // Both steps are needed: keeping the map would let loadFormula point at deleted files, and
        // keeping the files would leave disk space used.
        getFormulaDirectory().deleteRecursively()
    }

    fun prepareFormulas(models: List<Serializable>, bridge: BridgeWebViewClient): Observable<String> {
        val formulas = collectFormulas(models)
        // distinct keeps the first occurrence of each formula, in order.
        val distinctFormulas = formulas.distinct()
        // reduce yields a Maybe. A single "OK" from one batch, or the lone empty string, passes
        // through unchanged, and several batch results combine to "OK". toObservable turns the
        // result back into a stream of one item.
        return convertUncached(distinctFormulas, bridge).reduce(OkCombiner).toObservable()
    }

    internal object OkCombiner : BiFunction<String, String, String> {
        /**
         * Ignores both values; only the fact that items were emitted matters.
         */
        override fun apply(first: String, second: String): String {
            return "OK"
        }
    }

    // Stores the converted node as JSON in a file named after the formula's hash
    fun cacheFormula(formula: String, nodeFormula: ImageElement): Observable<String> {
        if (isCached(formula)) {
            return Observable.just("OK")
        }

        val fileName = Md5Hasher.md5(formula)
        val directory = getFormulaDirectory()

        val newFormula = File(directory, fileName)
        // An existing file of the same name is reused, for example one left from an earlier run,
        // because the name depends only on the formula text.
        if (!newFormula.exists()) {
            val formulaString = JsonCodec.toJson2(nodeFormula)
            newFormula.writeText(formulaString)
        }

        // Recording the name only after writing means isCached turns true only once the file
        // exists.
        fileNameByFormula[formula] = fileName

        return Observable.just("OK")
    }

    private class FormulaBatchConverter(
        private val chunk: List<String>,
        private val cache: FormulaCache,
        private val bridge: BridgeWebViewClient
    ) : Function<String, ObservableSource<String>> {
        /**
         * Captures the generic List<ImageElement> type so the JSON parser can build a typed list.
         */
        private class FormulaListTypeToken : com.google.gson.reflect.TypeToken<List<ImageElement>>()

        // The bridge answers with the converted nodes in the order of the batch
        override fun apply(result: String): ObservableSource<String> {
            val type = FormulaListTypeToken().type
            val formulaNodes = JsonCodec.fromJson2<List<ImageElement>>(result, type)

            val observables: List<ObservableSource<String>> = chunk.mapIndexed { index, formula ->
                val formulaNode = formulaNodes[index]
                cache.cacheFormula(formula, formulaNode)
            }

            /**
             * Writes the batch's files one after another and collapses their results into one
             * "OK".
             */
            return Observable.concat(observables).reduce(OkCombinerDefault).toObservable()
        }
    }
}
