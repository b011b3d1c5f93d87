/*
 * On confirm, asks the adapter to remove the box at the position captured when the menu was
 * opened.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.DialogInterface

class RemoveConfirmListener(private val menuListener: QuestionMenuListener) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        menuListener.adapter.removeQuestionBox(menuListener.questionBox, menuListener.position)
    }
}
