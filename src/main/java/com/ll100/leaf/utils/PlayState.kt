/*
 * The states that AudioPlayer emits; PENDING means no audio is ready yet.
 */
package com.ll100.leaf.utils

enum class PlayState {
  PENDING, PLAYING, PAUSED, ENDED
}
