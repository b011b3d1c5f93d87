/*
 * Supplies the rationale dialog PermissionX shows before asking for camera access, explaining that
 * photos are taken to change the avatar.
 */
package com.ll100.leaf.ui.common.account

import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.request.ExplainScope

object CameraPermissionRationale : ExplainReasonCallback {
    override fun onExplainReason(scope: ExplainScope, deniedList: List<String>) {
        val message = "我们需要申请相机与相册权限，实现拍摄照片，以用于用户修改头像"

        // Both the accept and refuse buttons act on the whole denied list passed in.
        scope.showRequestReasonDialog(
            deniedList, message,
            "同意", "拒绝"
        )
    }
}
