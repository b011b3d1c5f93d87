package com.ll100.leaf.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.File

/**
 * Reads and writes a File as its path string; null stays null.
 */
class FileJsonAdapter : TypeAdapter<File>() {
  override fun write(out: JsonWriter, value: File?) {
    if (value == null) {
      out.nullValue()
    } else {
      out.value(value.path)
    }
  }

  override fun read(reader: JsonReader): File? {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull()
      return null
    }
    return File(reader.nextString())
  }
}
