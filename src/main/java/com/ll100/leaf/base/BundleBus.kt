package com.ll100.leaf.base

import android.content.Intent
import java.util.UUID

/**
 * Hands buckets from one activity to the next: live buckets by id in memory, saved ones read back
 * from the store (after the process was restarted).
 */
class BundleBus(private val storage: BundleStore) {
    private val buckets = HashMap<String, ExtrasBuilder>()

    // At launch: buckets left from earlier runs are dropped.
    fun initialize() {
        buckets.clear()
        storage.clear()
    }

    fun create(): ExtrasBuilder {
        val bucket = ExtrasBuilder(UUID.randomUUID().toString(), storage)
        buckets[bucket.id] = bucket
        return bucket
    }

    // The bucket the intent names, or a new one.
    fun obtain(intent: Intent): ExtrasBuilder {
        val id = intent.getStringExtra(ExtrasBuilder.BUCKET_EXTRA) ?: return create()
        return buckets.getOrPut(id) { ExtrasBuilder(id, storage).apply { load() } }
    }

    fun release(bucket: ExtrasBuilder) {
        buckets.remove(bucket.id)
        storage.delete(bucket.id)
    }
}
