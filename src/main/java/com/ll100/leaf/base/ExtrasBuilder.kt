package com.ll100.leaf.base

/**
 * A bucket: values handed to the next activity beside its intent, which carries only the bucket's
 * id (toPairs). save() keeps them in the store so they outlive the process.
 */
class ExtrasBuilder(val id: String, private val storage: BundleStore) {
    private val values = HashMap<String, Any?>()

    fun put(name: String, value: Any?) {
        values[name] = value
    }

    fun get(name: String): Any? = values[name]

    fun toPairs(): Array<Pair<String, Any?>> = arrayOf(BUCKET_EXTRA to id)

    fun save() {
        storage.write(id, values)
    }

    internal fun load() {
        values.putAll(storage.read(id))
    }

    companion object {
        const val BUCKET_EXTRA = "bundle_bus_bucket"
    }
}
