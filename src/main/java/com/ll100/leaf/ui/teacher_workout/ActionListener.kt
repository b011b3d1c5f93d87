/*
 * Single-method callback interface; implementers run their action in onAction.
 */
package com.ll100.leaf.ui.teacher_workout

interface ActionListener {
  fun onAction()
}
