/*
 * Mutable audio conversion settings, mono by default, whose two paths must be assigned before they
 * are read.
 */
package com.ll100.leaf.utils

abstract class AudioConversionConfig {
  var channels = 1
  var outputSampleRate = 22000 
  var inputSampleRate = 16000

  lateinit var sourceFilePath: String
  lateinit var targetFilePath: String
}
