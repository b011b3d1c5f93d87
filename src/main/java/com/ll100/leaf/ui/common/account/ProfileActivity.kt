/*
 * Lets the user view and edit their profile: showAccount fills the rows from an Account, and row
 * clicks open sub-screens, a gender picker or an avatar source picker. A new avatar comes either
 * from the camera, via a temp file whose URI is held in cameraImageUri until onActivityResult, or
 * from a one-photo album pick. Both routes end in processAvatarUri, which checks size and NSFW
 * score before uploadAvatarFile sends it. Server replies and posted Account events all go back
 * through showAccount, so edits made here or in the sub-screens show up on this screen. Camera and
 * album access each first request permissions behind a rationale dialog.
 */
package com.ll100.leaf.ui.common.account

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ProfileUpdate
import com.ll100.leaf.client.WechatAuthenticationsRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Label
import com.ll100.leaf.utils.EventBusRegistrar
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GlideImageLoader
import com.ll100.leaf.utils.GlideUrlHelper
import com.makeramen.roundedimageview.RoundedImageView
import io.github.devzwy.nsfw.NSFWHelper
import com.permissionx.guolindev.PermissionX
import kotterknife.bindView
import com.ll100.common.layout.ActivityLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@ActivityLayout(R.layout.activity_student_edit)
class ProfileActivity : BaseActivity3() {
    val nameLayout: RelativeLayout by bindView(R.id.student_item_name)
    val passwordLayout: RelativeLayout by bindView(R.id.student_item_password)
    val phoneLayout: RelativeLayout by bindView(R.id.student_item_phone)
    val nameTextView: TextView by bindView(R.id.student_item_name_tv)
    val phoneTextView: TextView by bindView(R.id.student_item_phone_tv)
    val genderLayout: RelativeLayout by bindView(R.id.student_item_gender)
    val genderTextView: TextView by bindView(R.id.student_item_gender_tv)
    val cityLayout: RelativeLayout by bindView(R.id.student_item_city)
    val cityTextView: TextView by bindView(R.id.account_city_tv)
    val gradeTextView: TextView by bindView(R.id.account_grade_tv)
    val gradeLayout: RelativeLayout by bindView(R.id.student_item_grade)
    val locationLayout: LinearLayout by bindView(R.id.location_layout)
    val wechatTextView: TextView by bindView(R.id.account_wechat_tv)
    val wechatLayout: RelativeLayout by bindView(R.id.student_item_wechat)
    val wechatListLayout: LinearLayout by bindView(R.id.wechat_layout)
    val avatarImageView: RoundedImageView by bindView(R.id.student_container_info_avatar)
    val avatarSection: RelativeLayout by bindView(R.id.student_item_avatar)

    /**
     * Replaced on each successful fetch; the click listener reads this field when tapped, so it
     * passes the latest list.
     */
    var wechatAuthentications = ArrayList<Label>()
    private var cameraImageUri: Uri? = null

    /**
     * createTempFile adds a unique part after the timestamp prefix, so two shots in the same
     * second still get separate files; the !! throws if app-specific external storage is
     * unavailable.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val fileName = "JPEG_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(fileName, ".jpg", storageDir!!)

        cameraImageUri = Uri.fromFile(image)

        return image
    }

    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera is launched, and a temp file is created, only when some app can handle the
        // capture intent; otherwise nothing happens.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val photoFile = createImageFile()
            // The camera app gets a content URI from the FileProvider to write into, while
            // cameraImageUri keeps the plain file URI of the same file.
            val photoURI = FileProvider.getUriForFile(this, getString(R.string.file_provider), photoFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA)
        }
    }

    /**
     * Each rejected copy is deleted before returning, and an accepted one is deleted by
     * uploadAvatarFile once the request ends.
     */
    private fun processAvatarUri(imageUri: Uri) {

        val avatarFile = FileUtils.copyUriToFile(this, imageUri, appSettings.speechOptions())
        // The limit is 10,485,760 bytes; a file of exactly that size passes, one byte more is
        // rejected.
        if (avatarFile.length() > (10 * 1024 * 1024)) {
            showMessage("请上传小于 10MiB 的文件")
            FileUtils.deleteFile(avatarFile)
            return
        }

        // Reject images that the NSFW model scores as inappropriate
        val model = NSFWHelper.getNSFWScore(avatarFile)
        // The boundary is inclusive: a score of 0.10 is rejected, 0.09 is uploaded.
        if (model.nsfwScore >= 0.10) {
            showMessage("上传的图片含违规内容, 请上传正确的图片。如多次上传违规图片，我们将按照相关法律规定追究责任，请予以重视。")
            FileUtils.deleteFile(avatarFile)
            return
        }

        uploadAvatarFile(avatarFile)
    }

    private fun onPhotosSelected(photos: ArrayList<Photo>) {
        // An empty selection does nothing; the album is limited to one photo, so only the first is
        // ever used.
        if (photos.isEmpty()) {
            return
        }

        val photo: Photo = photos.first()
        processAvatarUri(photo.uri)
    }

    private fun showAccount(account: Account) {
        nameTextView.text = account.displayName
        phoneTextView.text = account.phone
        genderTextView.text = account.genderText

        // City and grade are only overwritten when present, so a missing value leaves whatever
        // text the view already had.
        account.primaryCity?.let {
            cityTextView.text = "${it.provinceName} / ${account.primaryCity!!.name}"
        }

        account.primaryGrade?.let {
            gradeTextView.text = it.name
        }

        loadAvatar(account)
    }


    private fun loadWechatAuthentications(account: Account) {
        // Teachers get the WeChat section hidden and no request; for others the row becomes
        // clickable only after the list loads.
        if (account.isTeacher) {
            wechatListLayout.visibility = View.GONE
        } else {
            wechatListLayout.visibility = View.VISIBLE

            val request = WechatAuthenticationsRequest()
            request.prepare()
            executeRequest(request)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        wechatLayout.isClickable = true
                        // Shows the count, e.g. a list of 2 gives "2 个".
                        wechatTextView.text = "${it.size} 个"
                        wechatAuthentications = it
                        wechatLayout.setOnClickListener {
                            val intent = intentFor<WechatAuthenticationActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                            intent.putExtra("wechatAuthentications", wechatAuthentications)
                            startActivity(intent)
                        }
                    }, {
                        alertError(it)
                    })
        }
    }

    private fun requestStoragePermission() {
        val builder = PermissionX.init(this)
            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // With this, the rationale callback runs before the system prompt as well as after a
        // denial.
        builder.explainReasonBeforeRequest()
        builder.onExplainRequestReason(StoragePermissionRationale)
        // The album opens only when both storage permissions are granted; any denial just shows a
        // message.
        builder.request { allGranted, _, _ ->
            if (allGranted) {
                val album = EasyPhotos.createAlbum(this@ProfileActivity, false, false, GlideImageLoader())
                album.setFileProviderAuthority(getString(R.string.file_provider))
                album.setCount(1)
                // The selection callback hands the picked photos to onPhotosSelected, which starts
                // the check-and-upload path.
                album.start(object : SelectCallback() {
                    override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
                        onPhotosSelected(photos)
                    }
                })
            } else {
                showMessage("无法读取相册内容")
            }
        }

    }

    private fun requestCameraPermission() {
        val builder = PermissionX.init(this)
            .permissions(Manifest.permission.CAMERA)

        builder.explainReasonBeforeRequest()
        builder.onExplainRequestReason(CameraPermissionRationale)
        // The camera opens only when the permission is granted; otherwise a message is shown.
        builder.request { allGranted, _, _ ->
            if (allGranted) {
                openCamera()
            } else {
                showMessage("无法使用拍照功能")
            }
        }

    }

    private fun loadAvatar(account: Account) {
        val avatarUrl = account.avatarUrl
        // Without an avatar URL the image view is left as it is.
        if (avatarUrl != null) {
            val glideUrl = GlideUrlHelper.buildGlideUrl(avatarUrl)
            // Posted to the UI thread so this can be called from any thread, including event
            // handlers.
            this.runOnUiThread {
                Glide.with(this)
                    .load(glideUrl)
                    .apply(RequestOptions().circleCrop())
                    .into(avatarImageView)
            }
        }
    }

    private fun saveGender(gender: String) {
        showProgress("正在保存")
        val request = ProfileUpdate()
        request.submit()
        request.setGender(gender)
        executeRequest(request)
                .doAfterTerminate {
                    dismissCurrentDialog()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The returned account is stored in the session first, then rendered.
                    session.updateAccount(it)
                    showAccount(it)
                }, {
                    alertError(it)
                })
    }

    private fun uploadAvatarFile(file: File) {
        showProgress("正在上传")
        val request = ProfileUpdate()
        request.submit()
        request.setAvatar(file)
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { FileUtils.deleteFile(file) }
                .subscribe({ account ->
                    dismissCurrentDialog()
                    showAccount(account)
                }, { e ->
                    dismissCurrentDialog()
                    alertError(e)
                })
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setupToolbar()

        setActionBarTitle("个人信息")

        val account = currentAccount()

        showAccount(account)
        nameLayout.setOnClickListener { startActivity(intentFor<UserNameActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }
        passwordLayout.setOnClickListener { startActivity(intentFor<UserPasswordActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }
        phoneLayout.setOnClickListener { startActivity(intentFor<BindPhoneActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }

        // The location rows appear only for students with no primary class; the !! throws if a
        // student account has no studentExtra.
        if (account.isStudent && account.studentExtra!!.primaryClazz == null) {
            locationLayout.visibility = View.VISIBLE
        }

        cityLayout.setOnClickListener { startActivity(intentFor<SelectProvinceActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }
        gradeLayout.setOnClickListener { startActivity(intentFor<AccountSelectGradeActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }


        // Each pair maps the value sent to the server to the label shown; the dialog index picks
        // the pair, e.g. tapping the second item saves "male".
        val options: MutableList<Pair<String, String>> = mutableListOf()
        options.add("female" to "女")
        options.add("male" to "男")
        genderLayout.setOnClickListener {
            AlertDialog.Builder(this@ProfileActivity).setItems(options.map { it.second }.toTypedArray()) { _, i ->
                saveGender(options[i].first)
            }.show()
        }

        loadWechatAuthentications(account)

        avatarSection.setOnClickListener {
            // Index 0 is the camera; any other choice opens the album.
            AlertDialog.Builder(this@ProfileActivity).setItems(arrayOf<String>("拍照", "从相册中选取")) { _, which ->
                if (which == 0) {
                    requestCameraPermission()
                } else {
                    requestStoragePermission()
                }
            }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_CAMERA) {
            val imageUri = cameraImageUri
            // Nothing is done if no camera temp file was made.
            imageUri?.let {
                // Only a successful capture is processed, but the temp file is deleted whatever
                // the result, since processAvatarUri works on its own copy.
                if (resultCode == Activity.RESULT_OK) {
                    processAvatarUri(it)
                }
                it.path?.let { path -> File(path).delete() }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so Account events reach this activity for
        // its whole lifetime.
        EventBusRegistrar.register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(account: Account) {
        showAccount(account)
    }

    companion object {
        /**
         * Used both to start the camera and to recognise its result.
         */
        private const val REQUEST_CODE_CAMERA = 1002
    }
}
