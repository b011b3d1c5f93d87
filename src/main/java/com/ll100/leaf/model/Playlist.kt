package com.ll100.leaf.model

import java.io.Serializable

/**
 * The audio of one page, named by id; suite is the audio suite it plays, if any.
 */
class Playlist(val id: String) : Serializable {
    var suite: MediaItem3? = null
}
