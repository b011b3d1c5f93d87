package com.ll100.leaf.ui.common.account

/**
 * Explains why camera access is requested, with agree and refuse buttons.
 */
object CameraPermissionRationale : g.p.a.h.a {
    override fun a(scope: g.p.a.k.c, deniedList: List<String>) {
        val message = "我们需要申请相机与相册权限，实现拍摄照片，以用于用户修改头像"

        scope.a(
            deniedList, message,
            "同意", "拒绝"
        )
    }
}
