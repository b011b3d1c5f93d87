/*
 * Asks the user to agree to a prompt only when the revision they last accepted for that id is not
 * the current one, then runs the given action. Accepted revisions are kept as an id-to-revision
 * map in the session.
 */
package com.ll100.leaf.ui.common.widget

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.CheckedTextView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import kotterknife.bindView

class PromptCheckDialog(val userBaseActivity: BaseActivity3) : androidx.appcompat.app.AlertDialog(userBaseActivity) {
    val promptTextView: TextView by bindView(R.id.prompt_text)
    val checkedTextView: CheckedTextView by bindView(R.id.check_button)
    val agreeButton: MaterialButton by bindView(R.id.notice_dialog_dismiss_button)

    fun showIfNotAccepted(id: Long, currentRevision: String, promptText: String, action: () -> Unit) {
        // When nothing is stored yet, an empty map is used, so every id counts as not accepted.
        val revisions = userBaseActivity.session.acceptedRevisions.get() ?: hashMapOf<Long, String>()
        if (revisions.get(id) != currentRevision) {
            // show() comes first because onCreate sets the content view on first show, and the
            // bound views exist only after that.
            this.show()

            checkedTextView.movementMethod = LinkMovementMethod.getInstance()
            promptTextView.text = promptText
            checkedTextView.setOnClickListener {
                checkedTextView.isChecked = !checkedTextView.isChecked
            }

            agreeButton.setOnClickListener {
                // Unchecked agreement saves nothing, so the prompt appears again next time, but
                // the action still runs.
                if (checkedTextView.isChecked) {
                    revisions.put(id, currentRevision)
                    userBaseActivity.session.acceptedRevisions.set(revisions)
                }
                action()
                this.dismiss()
            }
        } else {
            // The stored revision matches, so the action runs at once with no dialog.
            action()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_prompt_text)
        setCancelable(false)
    }
}
