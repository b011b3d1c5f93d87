package com.ll100.leaf.vendor.speech

/**
 * The recording holds too little audio for the engine to score.
 */
class NotEnoughDataException(message: String) : Exception(message)
