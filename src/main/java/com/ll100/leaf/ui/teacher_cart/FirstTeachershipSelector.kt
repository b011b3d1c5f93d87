/*
 * Reduces a list of teachership infos to the first one's teachership, or null when the list is
 * empty. The fragment's request chain uses the shared instance.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.TeachershipInfo
import io.reactivex.functions.Function

class FirstTeachershipSelector : Function<ArrayList<TeachershipInfo>, Teachership?> {
  override fun apply(t: ArrayList<TeachershipInfo>): Teachership? {
    return t.firstOrNull()?.teachership
  }

  companion object {
    val instance = FirstTeachershipSelector()
  }
}
