/*
 * Fills each row of a teacher list with the teacher's name, round avatar and subject. It hides the
 * divider on the row that equals the final item in the adapter's data. The activity it is given is
 * used as the Glide context and to check whether the screen is still alive.
 */
package com.ll100.leaf.ui.common.school

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.utils.GlideUrlHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TeacherListAdapter(teacherships: List<Teachership>, private val activity: TeacherListActivity): BaseQuickAdapter<Teachership, BaseViewHolder>(R.layout.generic_teacher_list_item, teacherships) {
	override fun convert(holder: BaseViewHolder, teachership: Teachership) {
		val view = holder.itemView
		val teacher = teachership.teacher
		val nameView: TextView = view.findViewById(R.id.generic_user_list_item_title)
		nameView.text = teacher.name

		val teacherAvatarView: ImageView = view.findViewById(R.id.generic_user_list_item_icon)
		// The avatar load is skipped once the activity is finishing or destroyed, because Glide is
		// bound to that activity. The avatar URL must not be null here, or the call throws.
		if (!activity.isFinishingOrDestroyed()) {
			val avatarUrl = teacher.avatarUrl
			Glide.with(activity)
				.load(GlideUrlHelper.buildGlideUrl(avatarUrl!!))
				.apply(RequestOptions().circleCrop())
				.into(teacherAvatarView)
		}

		val subjectView: TextView = view.findViewById(R.id.generic_user_list_item_subject)
		subjectView.text = "教授学科: ${teachership.subjectName}"

		// The last item in the list has no divider
		val dividerView: View = view.findViewById(R.id.divider_view)
		// This is an equality check against the final element of the data, so a duplicate equal to
		// the last teachership would also lose its divider.
		if (data.last() == teachership) {
			dividerView.visibility = View.GONE
		} else {
			dividerView.visibility = View.VISIBLE
		}
	}
}
