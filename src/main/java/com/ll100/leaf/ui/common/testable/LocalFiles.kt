/*
 * Deletes the local audio file recorded for a user input.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.FileUtils

fun UserInput.removeLocalFiles() {
    FileUtils.deleteFileByPath(localAudioUrl)
}
