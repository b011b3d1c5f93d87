package com.ll100.leaf.ui.teacher_cart

import android.content.DialogInterface

/**
 * The "取消" button of the cart's confirm dialogs: it only closes the dialog.
 */
object CancelClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
