/*
 * Compound view that inflates the redo section layout into itself and exposes its text and button
 * views for callers to fill and wire. It has only the constructor that takes attributes, which is
 * the one used when the view is inflated from XML.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_speak.R.id as Ids
import com.ll100.bang_speak.R.layout as Layouts
import kotterknife.bindView

class TestableRedoSection : RelativeLayout {
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val layout = Layouts.section_testable_redo
        LayoutInflater.from(context).inflate(layout, this)
    }

    /**
     * Each view is found by id in the inflated section on first access.
     */
    val redoInfoLayout: LinearLayout by bindView(Ids.info_layout)
    val redoInfoTextView: TextView by bindView(Ids.speakable_records_size_text)
    val redoButton: TextView by bindView(Ids.homework_redo_button)
    val redoTextView: TextView by bindView(Ids.redo_text)
    val redoSecondTextView: TextView by bindView(Ids.homework_redo_text)
}
