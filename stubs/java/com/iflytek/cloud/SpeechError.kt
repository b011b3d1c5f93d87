// Stand-in for iFlytek MSC (not served by any registry here): only the members this app calls, written from its callers.
package com.iflytek.cloud

/** A speech service failure: a numeric code and its description. */
class SpeechError(val errorCode: Int, val errorDescription: String) : Exception("$errorDescription ($errorCode)")
