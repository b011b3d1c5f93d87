package com.ll100.leaf.ui.common.account

/**
 * Explains why album access is requested, with agree and refuse buttons.
 */
object StoragePermissionRationale : g.p.a.h.a {
    override fun a(scope: g.p.a.k.c, deniedList: List<String>) {
        val message = "我们需要申请相册权限，实现读取相册照片，以用于用户修改头像"

        scope.a(
            deniedList, message,
            "同意", "拒绝"
        )
    }
}
