/*
 * Passes the ids selected from the source() Questions to update.
 */
package com.ll100.leaf.model

class IdCollector : ListQuery<Question>() {
    override fun collectIds() {
        update(source()
                .selectBy { it.id }
        )
    }
}
