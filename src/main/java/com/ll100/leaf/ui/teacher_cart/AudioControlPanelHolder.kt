/*
 * Holder for an audio item row that carries an audio control panel view and its player, both
 * optional and empty until assigned.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer

class AudioControlPanelHolder(view: View) : BaseViewHolder(view), Mappable {

  var audioControlPanelView: AudioControlPanelView? = null
  var player: AudioPlayer? = null

}
