/*
 * Model holding an attached file's URL, which must be assigned before it is read.
 */
package com.ll100.leaf.model

class FileAttachment : BaseModel() {
	lateinit var fileUrl: String
}
