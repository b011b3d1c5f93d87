/*
 * Holds a file to upload together with a string key.
 */
package com.ll100.leaf.client

import java.io.File

class UploadEntry(val key: String, val file: File)
