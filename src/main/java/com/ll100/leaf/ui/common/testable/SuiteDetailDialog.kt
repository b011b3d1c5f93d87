/*
 * A dialog that previews formatted content with RenderListView. onCreate sets the layout and wires
 * the cancel button. renderContent clears the content area, then renders once the layout has a
 * measured width, using fixed 17 font sizes and the given timestamp as the props' entry id.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.ContentNode2
import kotterknife.bindView

class SuiteDetailDialog(val env: RenderEnv) : AlertDialog(
    env.context
) {
    val cancelButton by bindView<Button>(R.id.dialog_preview_view_cancel)
    val contentLayout by bindView<LinearLayout>(R.id.dialog_preview_view_content)

    fun renderContent(formattedContent: List<ContentNode2>, timestamp: Long) {
        // Clearing first means that repeated calls replace the preview instead of adding to it.
        contentLayout.removeAllViews()
        // Rendering needs the measured width, so wait until the layout has been measured
        contentLayout.post(object : Runnable {
            override fun run() {
                val listView = RenderListView(env)
                // Base and display font size are both 17, so no scaling is applied; the timestamp
                // fills the entry id argument.
                val props = TextProps(
                    17f,
                    17f,
                    contentLayout.measuredWidth,
                    timestamp,
                    ContextCompat.getColor(context, R.color.text_primary_color)
                )
                // A null listener is passed, so the rendered content gets no child callbacks.
                listView.render(formattedContent, props, contentLayout, null)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // cancelButton and contentLayout are looked up lazily, so they work only after this
        // setContentView runs.
        setContentView(R.layout.dialog_suite_detail)
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cancel()
            }
        })
    }
}
