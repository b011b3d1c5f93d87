/*
 * Audio playback state for a suite's media, which must have a URL and a duration; starting it also
 * refreshes the entry's row.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.TestPaperEntry

class EntryAudioItem(private var entry: TestPaperEntry, suite: Suite) : PlayAudioState(suite.mediaUrl!!, suite.mediaDuration!!) {

    override fun start(controller: TestablePageFragment) {
        super.start(controller)
        controller.notifyItemChanged(entry)
    }
}
