/*
 * A list item view that inflates its own layout and shows either a bullet image or a "N." label,
 * depending on the list type. bind then lets each Renderable add its content into the item's
 * content container, using one shared copy of the caller's props.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.render.Renderable
import com.ll100.leaf.ui.student_taught.ChildListener
import kotterknife.bindView

class ListElementView(val env: RenderEnv) : LinearLayout(env.context) {
    val numberTextView by bindView<TextView>(R.id.item_no_text)
    val itemImage by bindView<ImageView>(R.id.item_circle)
    val contentContainer by bindView<LinearLayout>(R.id.content_container)
    val positionSection by bindView<RelativeLayout>(R.id.position_section)

    init {
        // The bindView properties resolve children of this inflated layout, so they only work
        // after this inflation runs.
        LayoutInflater.from(getContext()).inflate(R.layout.view_li_element, this)
    }

    fun bind(
        listType: String,
        position: Int,
        renders: List<Renderable>,
        props: TextProps,
        listener: ChildListener?,
    ) {
        // A single copy is shared by every renderable of this item, so their changes to props do
        // not reach the caller's object.
        val itemProps = props.copy()
        // "ul" items get a bullet image, any other list type gets a number
        if (listType == "ul") {
            itemImage.visibility = View.VISIBLE
            numberTextView.visibility = View.GONE
        } else {
            itemImage.visibility = View.GONE
            numberTextView.visibility = View.VISIBLE
            // position is shown exactly as passed, so 3 becomes "3."; the caller decides whether
            // numbering starts at 0 or 1.
            numberTextView.text = "$position."
        }

        // The label colour follows the props even when the label is hidden.
        numberTextView.setTextColor(props.textColor)
        for (renderable in renders) {
            // Renderables add themselves to contentContainer in list order.
            renderable.setup(env, itemProps, contentContainer, listener)
        }
    }
}
