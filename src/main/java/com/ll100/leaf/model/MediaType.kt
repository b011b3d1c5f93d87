package com.ll100.leaf.model

/**
 * Kind of media behind a media URL.
 */
enum class MediaType {
    audio, video
}
