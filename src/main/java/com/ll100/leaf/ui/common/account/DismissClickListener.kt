/*
 * Shared dialog button listener whose only action is to dismiss the dialog that was clicked.
 */
package com.ll100.leaf.ui.common.account

import android.content.DialogInterface

internal class DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object {
        val instance = DismissClickListener()
    }
}
