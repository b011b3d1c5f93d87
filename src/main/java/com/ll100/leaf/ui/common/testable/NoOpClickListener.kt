/*
 * A dialog click listener whose onClick ignores both the dialog and the pressed button.
 */
package com.ll100.leaf.ui.common.testable

import android.content.DialogInterface

private object NoOpClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) { /* no-op */ }
}
