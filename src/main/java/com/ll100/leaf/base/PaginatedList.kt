package com.ll100.leaf.base

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

/**
 * A list of total items loaded page by page (pageSize items a page) through observer(offset,
 * limit); each page is loaded once, when an item on it is first fetched.
 */
class PaginatedList<T>(private val pageSize: Int, val total: Int) {
    lateinit var observer: BiFunction<Int, Int, Observable<List<T>>>
    private val windows = HashMap<Int, DataWindow<T>>()

    /**
     * Calls callback with the item at position once its page is loaded, at the earliest after
     * delayMs. A position past the loaded page's end never calls back.
     */
    fun fetch(position: Int, delayMs: Long, callback: (T) -> Unit) {
        val page = position / pageSize
        val window = windows.getOrPut(page) {
            DataWindow(page * pageSize, pageSize, BiFunction { offset, limit ->
                observer.apply(offset, limit).map { ArrayList(it) }
            })
        }
        window.awaitData(position - page * pageSize, delayMs, callback)
    }
}
