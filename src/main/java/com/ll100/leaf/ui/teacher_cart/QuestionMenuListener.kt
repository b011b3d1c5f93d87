/*
 * Handles the more-options menu for one box. The similar item opens CartSimilarActivity for a
 * result, passing the box, the schoolbook and the other boxes. The remove item shows a
 * non-cancelable confirmation whose confirm button hands off to RemoveConfirmListener. Every click
 * is reported as handled.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.AlertDialog
import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.ll100.bang_speak.R
import com.ll100.leaf.model.QuestionDetail
import org.jetbrains.anko.intentFor


class QuestionMenuListener(val adapter: CartQuestionBoxAdapter, val questionBox: QuestionDetail, val position: Int) :
        PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.similar) {
            adapter.activity.startActivityForResult(adapter.activity.intentFor<CartSimilarActivity>(
                    Pair("questionBox", questionBox),
                    Pair("schoolbook", adapter.schoolbook),
                    Pair("otherQuestionBoxes", adapter.questionBoxes.filter { it.id != questionBox.question.id })
            ), CartSimilarActivity.requestCode)
        }
        if (item.itemId == R.id.remove) {
            val builder = AlertDialog.Builder(adapter.activity)
            builder.setCancelable(false)
            builder.setMessage("是否将该题移出组题袋")
            builder.setPositiveButton("确定", RemoveConfirmListener(this))
            builder.setNegativeButton("取消", CancelClickListener)
            builder.show()
        }
        return true
    }
}
