/*
 * Compound view that inflates the reference section layout and exposes a reminder text and a
 * submit button. Callers set the text and click handling. It has only the constructor that takes
 * attributes.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_speak.R.id as Ids
import com.ll100.bang_speak.R.layout as Layouts
import kotterknife.bindView

class TestableReferenceSection : RelativeLayout {
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val layout = Layouts.section_reference_testable
        LayoutInflater.from(context).inflate(layout, this)
    }

    /**
     * These ids match ones used in the redo section but resolve within this view's own inflated
     * layout.
     */
    val remindText: TextView by bindView(Ids.redo_text)
    val submitButton: TextView by bindView(Ids.homework_redo_button)
}
