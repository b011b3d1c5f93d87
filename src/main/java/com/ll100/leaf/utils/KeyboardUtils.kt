package com.ll100.leaf.utils

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtils {
  /**
   * Focuses the field, puts the cursor at its end and opens the soft keyboard for it.
   */
  fun focusAndOpenInput(editText: EditText) {
    editText.requestFocus()
    editText.setSelection(editText.text?.length ?: 0)
    editText.post {
      val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
  }
}
