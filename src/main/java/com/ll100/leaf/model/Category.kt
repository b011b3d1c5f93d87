package com.ll100.leaf.model

/**
 * Registered with JsonCodec, but no field of the app has this type yet, so no value is known.
 */
enum class Category
