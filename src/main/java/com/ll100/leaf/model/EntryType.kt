package com.ll100.leaf.model

/**
 * What a test-paper entry holds; JsonCodec reads "content" as suite.
 */
enum class EntryType {
    question, suite
}
