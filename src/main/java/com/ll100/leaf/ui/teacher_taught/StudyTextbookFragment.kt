/*
 * Displays a textbook's header and opens a tapped courseware in the study screen that matches its
 * type. loadData reads the textbook, schoolbook and clazz from the bucket and then fills the
 * header, so refreshHeader needs those three fields set first. openCourseware sends test papers to
 * a preview that first fetches two requests together, and sends the other types to one of four
 * activities with the bucket's pairs plus the homework list. Saved instance state is emptied after
 * the base class writes it.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.TeacherTestPaperInfoRequest
import com.ll100.leaf.client.TeacherTestPaperInterpretationRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.testable.ExamMode
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.intentFor

open class StudyTextbookFragment : BaseActivity3() {
	lateinit var textbook: Textbook
	lateinit var schoolbook: Schoolbook
	lateinit var clazz: Clazz
	/**
	 * Both views are looked up lazily by id, so they can only be read once the layout is in place.
	 */
	val textbookHeaderView by bindView<StudyTextBookHeader>(R.id.study_textbook_header)
	val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.study_textbooks_swipe_layout)

	/**
	 * It reads the lateinit textbook and schoolbook, so calling it before loadData assigns them
	 * throws.
	 */
	fun refreshHeader() {
		textbookHeaderView.bindTextbook(textbook)
		textbookHeaderView.bindSchoolbook(schoolbook)
		setToolbarTitle(textbook.name)
	}

	/**
	 * Test papers return early, so they never reach the bucket or the type dispatch below.
	 */
	fun openCourseware(textbook: Textbook, courseware: Courseware2, schoolbook: Schoolbook, homeworks: List<Courseware>) {
		if (courseware.isTestPaper) {
			previewTestPaper(courseware)
			return
		}
		val params = bucketManager.create()
		params.put("textbook", textbook)
		params.put("schoolbook", schoolbook)
		params.put("courseware", courseware)
		// The spread copies the bucket's pairs into a new array and adds the homework list after
		// them; that list goes in as a separate extra and is not put into the bucket.
		val pairs = arrayOf(*params.toPairs(), "homeworks" to homeworks)
		// The branches are tried in order, so a courseware with more than one flag set opens the
		// first matching screen; with no flag set, intent is null.
		val intent = when {
			courseware.isReference -> AnkoInternals.createIntent(this, ReferenceActivity::class.java, pairs)
			courseware.isListenText -> AnkoInternals.createIntent(this, ListenTextActivity::class.java, pairs)
			courseware.isSpeechText -> AnkoInternals.createIntent(this, SpeechTextActivity::class.java, pairs)
			courseware.isRepeatText -> AnkoInternals.createIntent(this, RepeatTextActivity::class.java, pairs)
			else -> null
		}
		if (intent != null) {
			startActivityForResult(intent, 0)
		} else {
			showMessage("暂不支持此类型自学")
		}
	}

	/**
	 * A test paper is previewed in the paper screen: its info and interpretation are fetched with
	 * the courseware's token first.
	 */
	private fun previewTestPaper(courseware: Courseware2) {
		showProgress("正在加载数据")
		val interpretation = executeRequest(TeacherTestPaperInterpretationRequest().apply { configureRequest(); setToken(courseware.token) })
		val info = executeRequest(TeacherTestPaperInfoRequest().apply { configureRequest(); setToken(courseware.token) })
		// zip emits only once both requests have emitted, pairing the interpretation with the
		// info; if either request fails, the error goes to alertError instead.
		Observable.zip(interpretation, info, BiFunction<Interpretation, TestPaperInfo, Pair<Interpretation, TestPaperInfo>> { a, b -> a to b })
			.observeOn(AndroidSchedulers.mainThread())
			.doFinally { dismissCurrentDialog() }
			.subscribe({ (interpretation, testPaperInfo) ->
				startActivity(intentFor<TestPaperPageActivity>("testPaperInfo" to testPaperInfo, "mode" to ExamMode.preview, "interpretation" to interpretation))
			}, { alertError(it) })
	}

	override fun loadData(savedInstanceState: Bundle?) {
		super.loadData(savedInstanceState)
		textbook = bucket.get("textbook") as Textbook
		schoolbook = bucket.get("schoolbook") as Schoolbook
		clazz = bucket.get("clazz") as Clazz

		refreshHeader()
	}

	override fun onSaveInstanceState(oldInstanceState: Bundle) {
		super.onSaveInstanceState(oldInstanceState)
		// Clearing after super removes everything written to the bundle, including what the base
		// class saved, so a recreated screen gets none of it back.
		oldInstanceState.clear()
	}

	companion object {
		/**
		 * The fragment form: one page of a textbook's coursewares (a grouping's page), whose rows
		 * show whether each courseware was assigned and pass a tapped courseware to onItemClick.
		 */
		fun newInstance(schoolbook: Schoolbook, textbook: Textbook, coursewares: List<Courseware2>, homeworkMapping: Map<Long, List<Courseware>>, onItemClick: (Courseware2) -> Unit): Fragment {
			return TextbookCoursewaresFragment.newInstance(schoolbook, textbook, coursewares, homeworkMapping, onItemClick)
		}
	}
}

