// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
package com.chad.library.adapter.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.loadmore.LoadMoreView
import java.lang.reflect.ParameterizedType

/**
 * A RecyclerView adapter over a list: every item row is inflated from [layoutResId] and filled by
 * [convert]. With an empty list it can show an empty view, and with a load-more view and listener
 * it shows one more row at the end that asks for the next page when it is bound.
 */
abstract class BaseQuickAdapter<T, K : BaseViewHolder>(
    @LayoutRes private val layoutResId: Int,
    data: List<T>?
) : RecyclerView.Adapter<K>() {

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    interface RequestLoadMoreListener {
        fun onLoadMoreRequested()
    }

    protected lateinit var mContext: Context

    private var mData: MutableList<T> = mutableOf(data)
    private var onItemClickListener: OnItemClickListener? = null
    private var emptyLayout: FrameLayout? = null

    private var loadMoreView: LoadMoreView? = null
    private var loadMoreListener: RequestLoadMoreListener? = null
    private var recyclerView: RecyclerView? = null
    private var loadMoreEnabled = false
    private var nextLoadEnabled = false
    private var loading = false

    private val holderClass: Class<*> by lazy { findHolderClass() }

    protected abstract fun convert(helper: K, item: T)

    /** The adapter's own list: changes to it show after a notify call. */
    val data: MutableList<T>
        @JvmName("dataList") get() = mData

    fun getData(): MutableList<T> = mData

    fun getItem(position: Int): T? = if (position in mData.indices) mData[position] else null

    fun setNewData(data: List<T>?) {
        mData = mutableOf(data)
        if (loadMoreListener != null) {
            nextLoadEnabled = true
            loading = false
            loadMoreView?.let {
                it.status = LoadMoreView.STATUS_DEFAULT
                it.loadEndGone = false
            }
        }
        notifyDataSetChanged()
    }

    fun addData(newData: Collection<T>) {
        val wasEmpty = emptyShown()
        mData.addAll(newData)
        if (wasEmpty) notifyDataSetChanged() else notifyItemRangeInserted(mData.size - newData.size, newData.size)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    /** Shown in place of the rows while the list is empty. */
    var emptyView: View?
        get() = emptyLayout?.takeIf { it.childCount > 0 }?.getChildAt(0)
        @JvmName("assignEmptyView") set(value) {
            if (value == null) {
                emptyLayout?.removeAllViews()
            } else {
                val layout = emptyLayout ?: FrameLayout(value.context).also { emptyLayout = it }
                val lp = value.layoutParams
                layout.layoutParams = RecyclerView.LayoutParams(
                    lp?.width ?: ViewGroup.LayoutParams.MATCH_PARENT,
                    lp?.height ?: ViewGroup.LayoutParams.MATCH_PARENT
                )
                layout.removeAllViews()
                (value.parent as? ViewGroup)?.removeView(value)
                layout.addView(value)
            }
            if (mData.isEmpty()) notifyDataSetChanged()
        }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
    }

    fun setLoadMoreView(loadingView: LoadMoreView) {
        loadMoreView = loadingView
    }

    fun setOnLoadMoreListener(listener: RequestLoadMoreListener, recyclerView: RecyclerView) {
        loadMoreListener = listener
        this.recyclerView = recyclerView
        loadMoreEnabled = true
        nextLoadEnabled = true
        loading = false
    }

    fun setEnableLoadMore(enable: Boolean) {
        val before = loadMoreCount()
        loadMoreEnabled = enable
        val after = loadMoreCount()
        if (before == 1 && after == 0) {
            notifyItemRemoved(mData.size)
        } else if (before == 0 && after == 1) {
            loadMoreView?.status = LoadMoreView.STATUS_DEFAULT
            notifyItemInserted(mData.size)
        }
    }

    /** The page asked for has arrived; the next bind of the load-more row asks for another. */
    fun loadMoreComplete() {
        if (loadMoreCount() == 0) return
        loading = false
        nextLoadEnabled = true
        loadMoreView?.status = LoadMoreView.STATUS_DEFAULT
        notifyItemChanged(mData.size)
    }

    /** No more pages: the row shows its end view, or goes away when [gone]. */
    fun loadMoreEnd(gone: Boolean = false) {
        if (loadMoreCount() == 0) return
        loading = false
        nextLoadEnabled = false
        val view = loadMoreView ?: return
        view.loadEndGone = gone
        if (gone) {
            notifyItemRemoved(mData.size)
        } else {
            view.status = LoadMoreView.STATUS_END
            notifyItemChanged(mData.size)
        }
    }

    /** The page failed: the row shows its fail view, and a tap on it asks again. */
    fun loadMoreFail() {
        if (loadMoreCount() == 0) return
        loading = false
        loadMoreView?.status = LoadMoreView.STATUS_FAIL
        notifyItemChanged(mData.size)
    }

    /**
     * Counts only the empty row, or the items plus one load-more row; this stub has no header or
     * footer views, which the library adds to both the count and the positions.
     */
    override fun getItemCount(): Int = if (emptyShown()) 1 else mData.size + loadMoreCount()

    override fun getItemViewType(position: Int): Int = when {
        emptyShown() -> EMPTY_VIEW
        position >= mData.size -> LOADING_VIEW
        else -> super.getItemViewType(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (this.recyclerView == null) this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        val inflater = LayoutInflater.from(mContext)
        return when (viewType) {
            EMPTY_VIEW -> {
                val layout = emptyLayout!!
                (layout.parent as? ViewGroup)?.removeView(layout)
                createBaseViewHolder(layout)
            }
            LOADING_VIEW -> {
                val holder = createBaseViewHolder(inflater.inflate(loadMoreView!!.getLayoutId(), parent, false))
                holder.itemView.setOnClickListener {
                    val view = loadMoreView
                    if (view != null && view.status == LoadMoreView.STATUS_FAIL) {
                        view.status = LoadMoreView.STATUS_DEFAULT
                        notifyItemChanged(mData.size)
                    }
                }
                holder
            }
            else -> createBaseViewHolder(inflater.inflate(layoutResId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        when (holder.itemViewType) {
            EMPTY_VIEW -> Unit
            LOADING_VIEW -> {
                // Loading is asked for only when the load-more row itself is bound; the library's
                // setPreLoadNumber, which can ask a few rows earlier, has no counterpart here.
                autoLoadMore()
                loadMoreView?.convert(holder)
            }
            else -> {
                if (onItemClickListener != null) {
                    holder.itemView.setOnClickListener { v ->
                        val pos = holder.bindingAdapterPosition
                        if (pos != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(this, v, pos)
                    }
                }
                convert(holder, mData[position])
            }
        }
    }

    private fun emptyShown(): Boolean = mData.isEmpty() && (emptyLayout?.childCount ?: 0) > 0

    private fun loadMoreCount(): Int {
        val view = loadMoreView ?: return 0
        if (loadMoreListener == null || !loadMoreEnabled || mData.isEmpty()) return 0
        if (!nextLoadEnabled && view.loadEndGone) return 0
        return 1
    }

    private fun autoLoadMore() {
        val view = loadMoreView ?: return
        val listener = loadMoreListener ?: return
        if (!nextLoadEnabled || loading || view.status != LoadMoreView.STATUS_DEFAULT) return
        view.status = LoadMoreView.STATUS_LOADING
        loading = true
        // Asked after this bind, as the listener usually changes the adapter.
        val rv = recyclerView
        if (rv != null) rv.post { listener.onLoadMoreRequested() } else listener.onLoadMoreRequested()
    }

    /** A holder of the class named as this adapter's K, built with its (View) constructor. */
    private fun createBaseViewHolder(view: View): K {
        // Only a (View) constructor is tried. The library also builds a non-static inner holder
        // class by passing it the outer adapter. Such a class has no (View) constructor, so here
        // it gets a plain BaseViewHolder instead.
        val holder = try {
            val ctor = holderClass.getDeclaredConstructor(View::class.java)
            ctor.isAccessible = true
            ctor.newInstance(view) as BaseViewHolder
        } catch (e: NoSuchMethodException) {
            BaseViewHolder(view)
        }
        @Suppress("UNCHECKED_CAST")
        return holder as K
    }

    private fun findHolderClass(): Class<*> {
        var c: Class<*>? = javaClass
        while (c != null && c != BaseQuickAdapter::class.java) {
            val type = c.genericSuperclass
            if (type is ParameterizedType) {
                for (arg in type.actualTypeArguments) {
                    val raw = when (arg) {
                        is Class<*> -> arg
                        is ParameterizedType -> arg.rawType as? Class<*>
                        else -> null
                    }
                    if (raw != null && BaseViewHolder::class.java.isAssignableFrom(raw) &&
                        !java.lang.reflect.Modifier.isAbstract(raw.modifiers)) return raw
                }
            }
            c = c.superclass
        }
        return BaseViewHolder::class.java
    }

    companion object {
        internal const val LOADING_VIEW = 0x10000222
        internal const val EMPTY_VIEW = 0x10000555

        internal fun isSpecialViewType(type: Int) = type == LOADING_VIEW || type == EMPTY_VIEW

        @Suppress("UNCHECKED_CAST")
        private fun <T> mutableOf(list: List<T>?): MutableList<T> =
            (list as? MutableList<T>) ?: ArrayList(list ?: emptyList())
    }
}
