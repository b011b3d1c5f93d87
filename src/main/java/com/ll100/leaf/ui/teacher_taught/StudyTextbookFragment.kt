package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.Student3
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook

open class StudyTextbookFragment : BaseActivity3() {
	lateinit var textbook: Textbook
	lateinit var schoolbook: Schoolbook
	lateinit var clazz: Student3
	val textbookHeaderView by i.a.f<StudyTextBookHeader>(this, R.id.study_textbook_header)
	val swipeRefreshLayout by i.a.f<SwipeRefreshLayout>(this, R.id.study_textbooks_swipe_layout)

	fun refreshHeader() {
		textbookHeaderView.bindTextbook(textbook)
		textbookHeaderView.bindSchoolbook(schoolbook)
		toolbarTitle = textbook.name
	}

	/**
	 * The type checks run in order, so a courseware that matches several flags opens the first
	 * matching activity. Unmatched types show a message and start nothing.
	 */
	fun openCourseware(textbook: Textbook, courseware: Courseware, schoolbook: Schoolbook, homeworks: List<Courseware>) {
		val params = bucketManager.create()
		params.put("textbook", textbook)
		params.put("schoolbook", schoolbook)
		params.put("courseware", courseware)
		val pairs = arrayOf(*params.toPairs(), "homeworks" to homeworks)
		val intent = when {
			courseware.isTestPaper -> org.jetbrains.anko.d.a.a(this, TestPaperActivity::class.java, *pairs)
			courseware.isReference -> org.jetbrains.anko.d.a.a(this, ReferenceActivity::class.java, *pairs)
			courseware.isListenText -> org.jetbrains.anko.d.a.a(this, ListenTextActivity::class.java, *pairs)
			courseware.isSpeechText -> org.jetbrains.anko.d.a.a(this, SpeechTextActivity::class.java, *pairs)
			courseware.isRepeatText -> org.jetbrains.anko.d.a.a(this, RepeatTextActivity::class.java, *pairs)
			else -> null
		}
		if (intent != null) {
			startActivityForResult(intent, 0)
		} else {
			showMessage("暂不支持此类型自学")
		}
	}

	override fun initialize(savedInstanceState: Bundle?) {
		// A missing key fails this non-null cast, so all three must be in bucket.
		textbook = bucket.get("textbook") as Textbook
		schoolbook = bucket.get("schoolbook") as Schoolbook
		clazz = bucket.get("clazz") as Student3

		// This runs after the fields are set because refreshHeader reads the lateinit properties.
		refreshHeader()
	}

	/**
	 * Calling super first and then clearing drops everything it wrote, so a recreated screen gets
	 * no saved state from the bundle and initialize reads its data from bucket again.
	 */
	override fun onSaveInstanceState(oldInstanceState: Bundle) {
		super.onSaveInstanceState(oldInstanceState)
		oldInstanceState.clear()
	}
}
