package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.MediaItem3
import com.ll100.leaf.model.TestPaperEntry

/**
 * Throws on construction if the suite lacks mediaUrl or mediaDuration.
 */
class EntryAudioItem(private var entry: TestPaperEntry, suite: MediaItem3) : PlayAudioState(suite.mediaUrl!!, suite.mediaDuration!!) {

    /**
     * Refreshes the entry's item after playback starts so its state is redrawn.
     */
    override fun start(controller: TestablePageFragment) {
        super.start(controller)
        controller.notifyItemChanged(entry)
    }
}
