/*
 * Each row is a padded TextView showing a task's input id, revision count and a state label.
 */
package com.ll100.leaf.ui.common.testable

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.dip

/**
 * One row per upload task: the answer it carries and how far its upload has got.
 */
class UploadTaskAdapter(private val tasks: List<UploadTask>) : RecyclerView.Adapter<UploadTaskAdapter.TaskViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val textView = TextView(parent.context)
        textView.setPadding(parent.dip(16), parent.dip(12), parent.dip(16), parent.dip(12))
        return TaskViewHolder(textView)
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        // The row's fields are read from the task that resolve() returns, not from the list entry
        // itself.
        val task = tasks[position].resolve()
        val state = when (task.state) {
            UploadTask.UploadState.pending -> "等待上传"
            UploadTask.UploadState.uploading -> "上传中"
            UploadTask.UploadState.uploaded -> "已上传"
            // Failed and retry tasks share one label, so a task waiting to be retried looks the
            // same as a failed one.
            UploadTask.UploadState.failed, UploadTask.UploadState.retry -> "上传失败"
        }
        holder.textView.text = "答案 ${task.questionInputId}（第 ${task.revision} 次修改）：$state"
    }

    override fun getItemCount(): Int = tasks.size

    class TaskViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
