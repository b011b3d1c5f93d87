/*
 * Builds a vertical list of renderables from formatted content nodes, adds it to a container, and
 * restyles it when a page marker event arrives. render must run first, because it fills renders
 * and entryId, which onEvent reads. Taps on any produced view call onItemClick.
 */
package com.ll100.leaf.ui.common.testable

import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.ll100.bang_speak.R
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.ui.common.render.Renderable
import com.ll100.leaf.ui.common.render.TreeBuilder

import org.jetbrains.anko.dip

class RenderListView(val env: RenderEnv) : LinearLayout(env.context) {
  var renders: List<Renderable> = mutableListOf()
  var onItemClick: (()->Unit)? = null
  var entryId: Long? = null

  init {
    orientation = VERTICAL

    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
      setMargins(dip(10), 0, dip(10), dip(10))
    }
  }

  /**
   * Only LongKey events are handled. When the key equals entryId, every renderable gets the
   * warning color; otherwise each gets an empty override.
   */
  fun onEvent(event: PageMarker) {
    if (event is LongKey) {
      val overrides = RenderOverrides()
      if (event.value == entryId) {
        overrides.color = ContextCompat.getColor(env.context, R.color.color_warning)
      }

      renders.forEach {
        it.applyStyle(overrides)
        it.applyBase(RenderOverrides(), false)
      }
    }
  }

  fun render(formattedContent: List<ContentNode2>, props: TextProps, container: ViewGroup, entryId: Long?) {
    this.entryId = entryId
    // TreeBuilder visits each node in order and collects the resulting renderables in elements.
    val builder = TreeBuilder(null)
    formattedContent.forEach {
      it.accept(builder)
    }
    renders = builder.elements

    renders.forEach {
      it.setup(env, props, this)
      it.getViews().forEach { textView ->
        textView.setOnClickListener { onItemClick?.invoke() }
      }
    }

    container.addView(this)
  }
}
