/*
 * Turns a list of roots into indented rows by walking the tree again on each item count. The
 * opened set holds the rows shown expanded, and seen makes sure the "has a selected descendant"
 * check opens a row at most once. Clicks change opened or selection and then redraw everything,
 * which rebuilds rows.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.IExpandable
import com.ll100.bang_speak.R
import org.jetbrains.anko.dip

/**
 * Shows a tree of SelectableItems as an indented list (the knowledge and courseware pickers). A
 * row with children opens and closes them; a row without children, or the check of a row, is
 * passed to onItemChecked. A row starts open when something under it is selected. data is every
 * item of the tree in tree order, open or not.
 */
abstract class SelectableTreeAdapter(private val roots: List<SelectableItem>) : RecyclerView.Adapter<SelectableTreeAdapter.RowHolder>() {
  private val opened = HashSet<SelectableItem>()
  /**
   * An item joins this set the first time flatten reaches it. After that it is never auto-opened
   * again, so a row the user closed stays closed even while it still holds a selection.
   */
  private val seen = HashSet<SelectableItem>()
  private var rows: List<Pair<SelectableItem, Int>> = listOf()

  /**
   * Built with all=true, so closed branches are included. Reading it also runs the first-time open
   * check on every item.
   */
  val data: List<SelectableItem>
    get() = flatten(roots, 0, true).map { it.first }

  protected abstract fun onItemChecked(item: SelectableItem)

  private fun childrenOf(item: SelectableItem): List<SelectableItem> {
    return (item as? IExpandable<*>)?.getSubItems()?.filterIsInstance<SelectableItem>() ?: listOf()
  }

  private fun hasSelected(item: SelectableItem): Boolean {
    return childrenOf(item).any { it.isSelected || hasSelected(it) }
  }

  private fun flatten(items: List<SelectableItem>, depth: Int, all: Boolean): List<Pair<SelectableItem, Int>> {
    val result = ArrayList<Pair<SelectableItem, Int>>()
    for (item in items) {
      result.add(item to depth)
      if (seen.add(item) && hasSelected(item)) {
        opened.add(item)
      }
      if (all || item in opened) {
        result.addAll(flatten(childrenOf(item), depth + 1, all))
      }
    }
    return result
  }

  override fun getItemCount(): Int {
    // rows are rebuilt here, and onBindViewHolder indexes this latest list. Each
    // notifyDataSetChanged after a click therefore shows the new open and selection state.
    rows = flatten(roots, 0, false)
    return rows.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
    return RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_selectable_tree, parent, false))
  }

  override fun onBindViewHolder(holder: RowHolder, position: Int) {
    val (item, depth) = rows[position]
    val view = holder.itemView
    // Example: depth 2 gives a left padding of 16 + 40 = 56dp.
    view.setPadding(view.dip(16 + 20 * depth), view.paddingTop, view.paddingRight, view.paddingBottom)
    holder.check.visibility = View.VISIBLE
    item.render(holder.title, holder.check)

    val expandable = childrenOf(item).isNotEmpty()
    holder.arrow.visibility = if (expandable) View.VISIBLE else View.INVISIBLE
    holder.arrow.setImageResource(if (item in opened) R.drawable.arrow_up else R.drawable.arrow_down)

    holder.check.setOnClickListener {
      onItemChecked(item)
      notifyDataSetChanged()
    }
    view.setOnClickListener {
      if (expandable) {
        // remove returns false when the row was closed, so the row opens instead: a toggle.
        if (!opened.remove(item)) {
          opened.add(item)
        }
      } else {
        onItemChecked(item)
      }
      notifyDataSetChanged()
    }
  }

  class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
    val arrow: ImageView = view.findViewById(R.id.tree_item_arrow)
    val title: TextView = view.findViewById(R.id.tree_item_title)
    val check: ImageView = view.findViewById(R.id.tree_item_check)
  }
}
