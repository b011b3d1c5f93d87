package com.ll100.leaf.ui.teacher_workout

import android.text.TextWatcher

/**
 * A TextWatcher for comment fields: subclasses only implement afterTextChanged; the other two
 * callbacks carry nothing a comment needs.
 */
abstract class CommentTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // The comment is read once the edit is done, in afterTextChanged.
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The comment is read once the edit is done, in afterTextChanged.
    }
}
