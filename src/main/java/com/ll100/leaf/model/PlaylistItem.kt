package com.ll100.leaf.model

import java.io.Serializable

/**
 * One audio of a Playlist: its id in the player, its URL and its length in seconds, the
 * measured length (loadedDuration) when known, else the declared one, else 0.
 */
class PlaylistItem(val mediaId: String, private val url: String, private val declaredDuration: Double?) : Serializable {
    var loadedDuration: Double? = null

    fun duration(): Double = loadedDuration ?: declaredDuration ?: 0.0

    fun sourceUrl(): String = url
}
