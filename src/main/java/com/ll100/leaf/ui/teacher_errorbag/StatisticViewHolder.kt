/*
 * Row holder for statistic cards that can keep an audio panel and player;
 * ErrorbagStatisticAdapter's binding never assigns either.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View

import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer
import com.chad.library.adapter.base.BaseViewHolder

class StatisticViewHolder(itemView: View) : BaseViewHolder(itemView), Mappable {
    var audioControlPanelView: AudioControlPanelView? = null
    var player: AudioPlayer? = null
}
