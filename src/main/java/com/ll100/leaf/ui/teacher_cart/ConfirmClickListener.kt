package com.ll100.leaf.ui.teacher_cart

import android.content.DialogInterface

/**
 * The "确定" button of the cart's confirm dialogs: it runs the confirmed action.
 */
class ConfirmClickListener(private val action: () -> Unit) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    action()
  }
}
