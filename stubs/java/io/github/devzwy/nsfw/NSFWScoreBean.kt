// Stand-in for the NSFW detector io.github.devzwy:nsfw (not served by any registry here): only the members this app calls, written from its callers.
package io.github.devzwy.nsfw

/** Scores in 0..1 that add up to one; the times are in milliseconds. */
data class NSFWScoreBean(
    val nsfwScore: Float,
    val sfwScore: Float,
    val timeConsumingToLoadData: Long,
    val timeConsumingToScanData: Long
)
