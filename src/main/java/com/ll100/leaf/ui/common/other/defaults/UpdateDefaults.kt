package com.ll100.leaf.ui.common.other.defaults

/**
 * The update settings a new install starts with: the stable release channel.
 */
class UpdateDefaults(val channel: String) {
    companion object {
        fun load(): UpdateDefaults = UpdateDefaults("stable")
    }
}
