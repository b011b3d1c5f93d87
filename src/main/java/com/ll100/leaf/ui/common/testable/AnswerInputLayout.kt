/*
 * Horizontal row that renders an answer's content nodes, showing ruby nodes as text and turning
 * each input node into an EditText. bind must run first: it stores the input, page store and
 * read-only flag that addContentViews and bindEditText read, then builds the views and focuses the
 * first box. Typing reaches onUserInput through a TextWatcher on each box, while an IME done/next
 * action or filling the last box through inputText fires onReturn. notifyUserInput and
 * bindEditText are open so subclasses can change how text is reported and prefilled.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.InlineContent
import com.ll100.leaf.model.InputNode
import com.ll100.leaf.model.RubyContent
import com.ll100.leaf.utils.KeyboardUtils
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.utils.TypefaceCache

open class AnswerInputLayout(context: Context) : LinearLayout(context) {

    var readOnly = false
    /**
     * Holds one EditText per InputNode in content order, so a box's position here equals the
     * inputIndex given to its watcher and to bindEditText.
     */
    val editTexts = mutableListOf<EditText>()
    lateinit var pageData: InputAnswerStore

    lateinit var input: AnswerInput2

    /**
     * The JvmName renames the generated setter so it does not clash on the JVM with the
     * setOnUserInput function below, which takes the same lambda type.
     */
    @set:JvmName("onUserInputValue")
    var onUserInput: ((String) -> Unit)? = null
    @set:JvmName("onReturnValue")
    var onReturn: (() -> Unit)? = null

    fun setOnUserInput(listener: (String) -> Unit) {
        onUserInput = listener
    }

    fun setOnReturn(listener: () -> Unit) {
        onReturn = listener
    }

    init {
        setPadding(10, 10, 10, 10)
        setBackgroundColor(ContextCompat.getColor(context, R.color.border_primary_color))
        // Full width and wrapped height, with weight 1 when the parent is a LinearLayout.
        setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f))
        orientation = HORIZONTAL
    }

    // 按输入框尺寸代号换算宽度
    fun resolveWidth(size: String?) = ScreenUtils.screenWidth(context).let {
        // Size codes compare case-insensitively, and null or unknown codes fall back to 20%.
        // Example: on a 1080 px wide screen "M" gives 432, and "xxs" gives 97.2, which is
        // truncated to 97.
        when {
            size == null -> it * 0.2
            size.lowercase() == "xxs" -> it * 0.09
            size.lowercase() == "s" -> it * 0.2
            size.lowercase() == "m" -> it * 0.4
            size.lowercase() == "l" -> it * 0.5
            size.lowercase() == "g" -> it * 0.7
            size.lowercase() == "full" -> it * 0.9
            else -> it * 0.2
        }.toInt()
    }

    fun addContentViews(content: List<ContentNode>, type: Int) {
        // Counts only InputNodes, starting at -1 so the first box gets index 0; for [ruby, input,
        // ruby, input] the two boxes get 0 and 1.
        var currentIndex = -1;

        content.forEach {
            if (it is RubyContent) {
                val tv = TextView(context)
                // joinToString uses its default ", " separator, so children "a" and "b" show as
                // "a, b".
                tv.text = it.contentChildren.joinToString(transform = ContentTextSelector)
                tv.textSize = 17f
                addView(tv)
            }

            if (it is InputNode) {
                val inputIndex = currentIndex + 1
                currentIndex = inputIndex
                val editText = EditText(context)

                // Add style
                editText.includeFontPadding = false
                // Prefilling here, before the TextWatcher is attached below, keeps the stored
                // answer from being reported back as user input.
                bindEditText(editText, inputIndex)
                editText.background = ContextCompat.getDrawable(context, R.drawable.edittext_question_char_input)
                editText.maxLines = 1
                val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(10, 0, 10, 0)
                editText.layoutParams = layoutParams
                editText.gravity = Gravity.CENTER
                editText.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

                // The type argument becomes the IME action, whose done and next values the
                // listener below reacts to.
                editText.imeOptions = type

                when {
                    input.keyboard == "number_pad" -> editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    input.keyboard == "ascii" -> editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    else -> editText.inputType = InputType.TYPE_CLASS_TEXT
                }

                editText.addTextChangedListener(InputTextWatcher(inputIndex, this, type))
                editText.setOnEditorActionListener(object: TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        // Returning false leaves the action unconsumed, so the platform's default
                        // handling, such as moving focus on next, still runs after onReturn.
                        if( actionId == EditorInfo.IME_ACTION_DONE ||  actionId == EditorInfo.IME_ACTION_NEXT) {
                            onReturn?.invoke()
                        }
                        return false
                    }
                })

                val typeface = TypefaceCache.loadTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
                editText.typeface = typeface

                editTexts.add(editText)

                // Placed after the keyboard choice so TYPE_NULL replaces it and the soft keyboard
                // does not edit the box.
                if (readOnly) {
                    editText.inputType = InputType.TYPE_NULL
                }

                addView(editText)
            }
        }
    }

    open fun inputText(text: String) {
        // Writes the text into whichever box holds focus and reports it with that box's index.
        val editText = editTexts.find { it.hasFocus() }
        val index = editTexts.indexOf(editText)
        editTexts[index].setText(text)
        notifyUserInput(text, index)

        // A box counts as last when its index is at least editTexts.size - 1, e.g. index 2 of 3
        // boxes, and then onReturn fires.
        if (index >= editTexts.size - 1) {
            onReturn?.invoke()
        }
    }

    fun bind(input: AnswerInput2, content: List<ContentNode>, type: Int, readOnly: Boolean, paperPageData: InputAnswerStore) {
        this.input = input
        pageData = paperPageData
        this.readOnly = readOnly

        addContentViews(content, type)

        // first() throws if content held no InputNode, so bind needs at least one. Read-only rows
        // only take focus; editable ones go through KeyboardUtils.focusAndOpenInput.
        val editText = editTexts.first()
        if (readOnly) {
            editText.requestFocus()
        } else {
            KeyboardUtils.focusAndOpenInput(editText)
        }
    }

    /**
     * Only afterTextChanged acts, forwarding the box's full current text together with its index.
     */
    private inner class InputTextWatcher(private val index: Int, private val layout: AnswerInputLayout, private val type: Int): TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(editable: Editable?) {
            val text = editable.toString()
            layout.notifyUserInput(text, index)
        }
    }

    /**
     * The base version forwards only the text and drops inputIndex, which overrides can use.
     */
    open fun notifyUserInput(text: String, inputIndex: Int) {
        onUserInput?.invoke(text)
    }

    open fun bindEditText(editText: EditText, inputIndex: Int) {
        // Looks up the stored answer by input.id, so every box in the row is prefilled from the
        // same entry; with no entry, setText(null) leaves the box empty.
        val inputAnswer = pageData.userInputs()[input.id]
        editText.setText(inputAnswer?.answerText)

        editText.setWidth(resolveWidth(input.size))
    }
}

/**
 * Maps each InlineContent to its content so joinToString can use it as its transform.
 */
object ContentTextSelector : (InlineContent) -> CharSequence {
    override fun invoke(it: InlineContent): CharSequence {
        return it.content
    }
}
