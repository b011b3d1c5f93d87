/*
 * Shows a horizontal strip of photo attachments for a question's first answer input and lets the
 * student add photos by camera or gallery. bindProps must be called before anything else, because
 * it sets props, the cap and questionInput, loads saved attachments and builds the adapter.
 * Tapping a cell either previews a photo or, on the trailing add cell, requests permissions and
 * opens a picker. Picked photos go to the handlePhotos callback rather than into the list.
 * onAttachmentsEvent later appends the resulting attachments, rebuilds the adapter and pushes the
 * updated UserInput to the host activity.
 */
package com.ll100.leaf.ui.common.testable

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.ll100.bang_speak.R
import com.huantansheng.easyphotos.callback.SelectCallback
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.FileAttachment
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.GlideImageLoader
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.request.ExplainScope
import org.jetbrains.anko.intentFor
import kotterknife.bindView

@SuppressLint("ViewConstructor")
class QuestionAttachmentsView(val fragment: QuestionFragmentBase, val handlePhotos: (photos: List<Photo>) -> Unit) : LinearLayout(fragment.activity) {
  /**
   * Resolved from the layout inflated in init, so it is only usable after construction.
   */
  val attachmentsRecycleView: RecyclerView by bindView(R.id.gridView)
  lateinit var attachmentsRecycleAdapter: AttachmentGridAdapter
  val userBaseActivity = fragment.parentActivity

  lateinit var props: QuestionProps
  lateinit var questionInput: AnswerInput2

  /**
   * Stays zero until bindProps sets it; each picker's selection count is this value minus the
   * current size.
   */
  var maxAttachmentsCount = 0

  var attachments: MutableList<FileAttachment> = mutableListOf()

  private fun onAttachmentClick(position: Int, itemCount: Int) {
    // While props.isActive is true, every tap only shows a message, and even previews are blocked.
    if (props.isActive) {
      userBaseActivity.showMessage("当前状态下不可上传附件")
      return
    }
    if (position == itemCount - 1) {
      // the last item is the add button until the limit is reached
      if (attachments.size == maxAttachmentsCount) {
        previewAttachment(position)
      } else {
        showSourceChooser()
      }
    } else {
      previewAttachment(position)
    }
  }

  private fun refreshAttachmentsAdapter() {
    // A new adapter is built on each refresh because onAttachmentsEvent and bindProps replace the
    // attachments list instead of mutating it; its click lambda routes back to onAttachmentClick.
    attachmentsRecycleAdapter = AttachmentGridAdapter(userBaseActivity, props, attachments) { position, itemCount ->
      onAttachmentClick(position, itemCount)
    }
    attachmentsRecycleView.adapter = attachmentsRecycleAdapter
    attachmentsRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.HORIZONTAL, false)
    attachmentsRecycleAdapter.notifyDataSetChanged()
  }

  private fun showSourceChooser() {
    AlertDialog.Builder(fragment.context)
      .setItems(arrayOf("拍照", "从相册中选取")) { dialog, which ->
        if (which == 0) {
          takePhoto()
        } else {
          pickFromGallery()
        }
      }
      .show()
  }

  private fun pickFromGallery() {
    // The gallery path asks only for storage read permission, with the rationale dialog shown
    // before the system prompt.
    val permissionBuilder = PermissionX.init(fragment).permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    permissionBuilder.explainReasonBeforeRequest()
    permissionBuilder.onExplainRequestReason(StoragePermissionRationale)
    permissionBuilder.request { allGranted, _, _ ->
        if (allGranted) {
          val easyPhotoOptions = EasyPhotos.createAlbum(fragment, true, false, GlideImageLoader())
          easyPhotoOptions.setFileProviderAuthority(userBaseActivity.getString(R.string.file_provider))
            .setCount(maxAttachmentsCount - attachments.size)
            .start(object : SelectCallback() {
              override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
                // Photos are not added to attachments here; the list changes only in bindProps or
                // onAttachmentsEvent.
                handlePhotos(photos)
              }
            })
        } else {
          userBaseActivity.showMessage("无法读取相册内容")
        }
      }
  }

  private fun takePhoto() {
    // Capture proceeds only if both camera and storage read are granted.
    val permissionBuilder = PermissionX.init(fragment).permissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    permissionBuilder.explainReasonBeforeRequest()
    permissionBuilder.onExplainRequestReason(CameraPermissionRationale)
    permissionBuilder.request { allGranted, _, _ ->
        if (allGranted) {
          val easyPhotoOptions = EasyPhotos.createCamera(fragment, false)
          easyPhotoOptions.setFileProviderAuthority(userBaseActivity.getString(R.string.file_provider))
            .setCount(maxAttachmentsCount - attachments.size)
            .start(object : SelectCallback() {
              override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
                handlePhotos(photos)
              }
            })
        } else {
          userBaseActivity.showMessage("无法使用拍照功能")
        }
      }
  }

  private fun submitAttachments() {
    // The host receives the whole current list each time, not just the newly added items.
    val input = UserInput(questionInput)
    input.attachments = attachments
    fragment.hostActivity().updateUserInput(input)
  }

  /**
   * Stateless callback shared by every gallery request; it explains the reason for whichever
   * permissions are still denied.
   */
  private object StoragePermissionRationale : ExplainReasonCallback {
    override fun onExplainReason(scope: ExplainScope, deniedList: MutableList<String>) {
      val explainReason1 = "我们需要申请相册权限，实现读取相册照片，以用于上传解题过程照片"
      scope.showRequestReasonDialog(deniedList, explainReason1, "同意", "拒绝")
    }
  }

  private object CameraPermissionRationale : ExplainReasonCallback {
    override fun onExplainReason(scope: ExplainScope, deniedList: MutableList<String>) {
      val explainReason1 = "我们需要申请相机与相册权限，实现拍摄照片，以用于上传解题过程照片"
      scope.showRequestReasonDialog(deniedList, explainReason1, "同意", "拒绝")
    }
  }

  private fun previewAttachment(position: Int) {
    fragment.startActivity(userBaseActivity.intentFor<ImageDistinctActivity>("fileUrl" to "file://${attachments[position].fileUrl}"))
  }

  fun onAttachmentsEvent(event: PageMarker) {
    // The cast requires an AttachmentListHolder, so any other PageMarker throws
    // ClassCastException; new items go after existing ones in a fresh list.
    attachments = (attachments + (event as AttachmentListHolder).attachments).toMutableList()
    refreshAttachmentsAdapter()
    submitAttachments()
  }

  fun bindProps(props: QuestionProps, maxAttachmentsCount: Int) {
    this.props = props
    this.maxAttachmentsCount = maxAttachmentsCount
    // Only the first input gets attachments, and an empty inputs list throws
    // NoSuchElementException.
    this.questionInput = props.question.inputs.first()
    val questionAnswer = props.audioSource?.create(questionInput.id)
    // Without an audioSource, or when the created answer or its attachments are null, the strip
    // starts empty.
    attachments = questionAnswer?.attachments ?: mutableListOf()

    refreshAttachmentsAdapter()
  }

  init {
    LayoutInflater.from(context).inflate(R.layout.view_question_attachments, this) // 把布局文件解析到该view
  }
}
