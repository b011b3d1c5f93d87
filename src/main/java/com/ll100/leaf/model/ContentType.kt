package com.ll100.leaf.model

/**
 * Kind of a media suite; JsonCodec reads any unknown value as normal.
 */
enum class ContentType {
    normal
}
