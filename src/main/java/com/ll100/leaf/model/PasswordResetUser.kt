/*
 * Carries a reset password token, which is null until assigned.
 */
package com.ll100.leaf.model

class PasswordResetUser: BaseModel() {
	var resetPasswordToken: String? = null
}
