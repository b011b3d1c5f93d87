// Stand-in for Android-PickerView (not served by any registry here): only the members this app calls, written from its callers.
package com.bigkoo.pickerview.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

/**
 * A dialog listing the first column of options as single choices; the submit button reports the
 * chosen index to the listener (the second and third columns, when given, report their first entry).
 */
class OptionsPickerView<T> internal constructor(
    private val context: Context,
    private val listener: OnOptionsSelectListener,
    private val cancelText: String?,
    private val submitText: String?,
    private val cancelColor: Int?,
    private val submitColor: Int?,
    private val outSideCancelable: Boolean
) {
    private var options1: List<T?> = emptyList()
    private var selected = 0

    fun setPicker(options1Items: List<T?>?, options2Items: List<List<T?>>?, options3Items: List<List<List<T?>>>?) {
        options1 = options1Items ?: emptyList()
        selected = 0
    }

    fun show() {
        val labels = options1.map { it?.toString() ?: "" }.toTypedArray()
        var choice = if (labels.isEmpty()) -1 else selected.coerceIn(0, labels.size - 1)
        val dialog = AlertDialog.Builder(context)
            .setSingleChoiceItems(labels, choice) { _, which -> choice = which }
            .setPositiveButton(submitText ?: context.getString(android.R.string.ok)) { d, _ ->
                if (choice >= 0) {
                    selected = choice
                    listener.onOptionsSelect(choice, 0, 0, (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
                }
            }
            .setNegativeButton(cancelText ?: context.getString(android.R.string.cancel), null)
            .create()
        dialog.setCanceledOnTouchOutside(outSideCancelable)
        dialog.show()
        submitColor?.let { dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(it) }
        cancelColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(it) }
    }
}
