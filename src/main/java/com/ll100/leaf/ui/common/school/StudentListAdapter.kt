/*
 * Binds one ClassEnrollment to each row of the student list, filling name, avatar, membership
 * marker, trial label, student number, activation icon and divider. convert runs for each row as
 * it comes into view. Every branch sets visibility or text in both directions, so a recycled row
 * view carries no state from its previous student. For non-student accounts, membership comes from
 * the activity's subscription list; for student accounts, it comes from the student's own
 * memberExpired flag.
 */
package com.ll100.leaf.ui.common.school

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.utils.GlideUrlHelper

class StudentListAdapter(studentships: List<ClassEnrollment>, private val subscriptions: List<Subscription>, private val activity: StudentListActivity ) : com.chad.library.adapter.base.BaseQuickAdapter<ClassEnrollment, com.chad.library.adapter.base.BaseViewHolder>(R.layout.generic_user_list_item, studentships) {

  /**
   * Shows the membership marker in the warning colour.
   */
  private fun showWarningText(view: TextView, itemView: View) {
    view.visibility = View.VISIBLE
    view.setTextColor(ContextCompat.getColor(itemView.context, R.color.color_warning))
  }

  override fun convert(holder: com.chad.library.adapter.base.BaseViewHolder, studentship: ClassEnrollment) {
    val itemView = holder.itemView
    val student = studentship.student

    val titleTextView = itemView.findViewById(R.id.generic_user_list_item_title) as TextView
    titleTextView.text = student.name

    val iconImageView = itemView.findViewById(R.id.generic_user_list_item_icon) as ImageView
    // Glide.with throws for a destroyed activity, so the avatar load is skipped while the activity
    // is finishing; the image view then keeps whatever it showed before.
    if (!activity.isFinishingOrDestroyed()) {
      val url = GlideUrlHelper.buildGlideUrl(student.avatarUrl!!)
      com.bumptech.glide.Glide.with(activity).load(url).apply(com.bumptech.glide.request.RequestOptions().circleCrop()).into(iconImageView)
    }

    val vipIconImage = itemView.findViewById(R.id.generic_user_list_vip_icon) as TextView
    val trialText = itemView.findViewById(R.id.generic_user_list_item_trial) as TextView

    if (!activity.currentAccount().isStudent) {
      // Takes the first subscription whose userId equals the student id. If there is none, the row
      // gets no marker and an empty trial label.
      val subscription = subscriptions.firstOrNull{it.userId == student.id}
      if (subscription != null && subscription.subscribed()) {
        showWarningText(vipIconImage, itemView)
      } else {
        vipIconImage.visibility = View.GONE
      }
      if (subscription != null && subscription.isTrial) {
        trialText.text = "(试用)"
      } else {
        trialText.text = ""
      }
    } else {
      if (!student.memberExpired) {
        showWarningText(vipIconImage, itemView)
      } else {
        vipIconImage.visibility = View.GONE
      }
      trialText.text = ""
    }

    val studentNumberTextView = itemView.findViewById(R.id.generic_user_list_item_subject) as TextView
    // Rows without a number hide the label entirely rather than showing an empty prefix.
    if (studentship.number != null) {
      studentNumberTextView.visibility = View.VISIBLE
      studentNumberTextView.text = "学号: ${studentship.number}"
    } else {
      studentNumberTextView.visibility = View.GONE
    }

    val unActivedIcon = itemView.findViewById(R.id.user_no_active_icon) as ImageView
    if (student.isActived) {
      unActivedIcon.visibility = View.GONE
    } else {
      unActivedIcon.visibility = View.VISIBLE
    }

    val dividerView = itemView.findViewById(R.id.divider_view) as View
    // Compares this row's student with the last item's student, so only the final row hides its
    // divider. INVISIBLE keeps the divider's space, so row heights stay equal.
    if (data.last().student == student) {
      dividerView.visibility = View.INVISIBLE
    } else {
      dividerView.visibility = View.VISIBLE
    }
  }
}
