// Stand-in for Android-PickerView (not served by any registry here): only the members this app calls, written from its callers.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(private val context: Context, private val listener: OnOptionsSelectListener) {
    private var cancelText: String? = null
    private var submitText: String? = null
    private var cancelColor: Int? = null
    private var submitColor: Int? = null
    private var outSideCancelable = true

    fun setCancelText(text: String): OptionsPickerBuilder = apply { cancelText = text }

    fun setSubmitText(text: String): OptionsPickerBuilder = apply { submitText = text }

    fun setCancelColor(color: Int): OptionsPickerBuilder = apply { cancelColor = color }

    fun setSubmitColor(color: Int): OptionsPickerBuilder = apply { submitColor = color }

    fun setOutSideCancelable(cancelable: Boolean): OptionsPickerBuilder = apply { outSideCancelable = cancelable }

    /**
     * Builds a plain single-choice dialog list, not the library's scrolling wheel picker.
     */
    fun <T> build(): OptionsPickerView<T> =
        OptionsPickerView(context, listener, cancelText, submitText, cancelColor, submitColor, outSideCancelable)
}
