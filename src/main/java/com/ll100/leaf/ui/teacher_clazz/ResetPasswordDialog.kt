package com.ll100.leaf.ui.teacher_clazz

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ll100.leaf.model.Student

/**
 * Shows the student's new password after a teacher reset it; password is the reset's answer,
 * the student carrying the new password.
 */
class ResetPasswordDialog(context: Context, student: Student, password: Student) : AlertDialog(context) {
  init {
    setTitle("密码已重置")
    setMessage("学生: ${student.name}\n账号: ${student.usercode ?: ""}\n新密码: ${password.password ?: ""}")
    setCancelable(false)
    setButton(BUTTON_POSITIVE, "确定") { dialog, _ -> dialog.dismiss() }
  }
}
