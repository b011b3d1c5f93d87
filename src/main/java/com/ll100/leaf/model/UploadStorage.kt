/*
 * Holds a host, an upload directory and a token, and each throws if read before it is assigned.
 */
package com.ll100.leaf.model

class UploadStorage: BaseModel() {
	lateinit var host: String
	lateinit var uploadDir: String
	lateinit var token: String
}
