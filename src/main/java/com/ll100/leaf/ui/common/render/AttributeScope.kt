/*
 * Holds string attributes in a stack of maps: scope() pushes one for its callback, put() writes
 * the innermost, and lookup() searches innermost first, so inner values shadow outer ones.
 */
package com.ll100.leaf.ui.common.render

class AttributeScope {
    private var scopes: MutableList<MutableMap<String, String>> = mutableListOf()

    fun lookup(name: String): String? {
        for (i in scopes.size - 1 downTo 0) {
            val scope = scopes[i]
            if (scope.containsKey(name)) {
                return scope[name]
            }
        }
        return null
    }

    fun isInHeader(): Boolean {
        return lookup("inHeader")?.toBoolean() ?: false
    }


    fun scope(callback: (AttributeScope) -> Unit) {
        scopes.add(HashMap())
        callback(this)
        scopes.removeLast();
    }

    /**
     * Throws outside any scope() since last() finds no map; null removes only the innermost entry,
     * exposing outer values.
     */
    fun put(name: String, value: String?) {
        val scope = scopes.last()
        if (value == null) {
            scope.remove(name)
        } else {
            scope[name] = value
        }
    }

    fun setInHeader(inHeader: Boolean) {
        put("inHeader", inHeader.toString())
    }

    fun setInSection(inSection: Boolean) {
        put("inSection", inSection.toString())
    }
}
