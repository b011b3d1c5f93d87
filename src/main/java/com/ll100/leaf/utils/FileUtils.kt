/*
 * Provides file helpers: stream copying that closes both ends, null-tolerant deletion and length
 * checks, and copying a content Uri into a new temp file. copyUriToFile chains them by resolving
 * the MIME type, creating the temp file, opening the Uri, then letting copyStream close both
 * streams.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
  fun copyStream(input: InputStream, output: OutputStream) {
    // The input is closed after the output, even when copyTo throws.
    input.use {
      output.use {
        input.copyTo(output)
      }
    }
  }

  fun deleteFile(file: File) {
    if (file.exists()) {
      file.delete()
    }
  }

  fun deleteFileByPath(path: String?) {
    if (path == null) {
      return
    }

    deleteFile(File(path))
  }

  fun fileLength(path: String?): Long {
    if (path == null) {
      // A null path counts as length zero.
      return 0L
    }

    return File(path).length()
  }

  fun createTempFile(suffix: String, dir: File): File {
    dir.mkdirs()
    return File.createTempFile("leaf-", suffix, dir)
  }

  fun copyUriToFile(context: Context, uri: Uri, baseDir: File): File {
    val contentType = context.contentResolver.getType(uri)
    // When no extension is known for the type, Kotlin string concatenation yields the suffix
    // ".null".
    val suffix = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)
    val file = createTempFile(suffix, baseDir)
    val input = context.contentResolver.openInputStream(uri)!!
    val output = FileOutputStream(file)
    copyStream(input, output)
    return file
  }
}
