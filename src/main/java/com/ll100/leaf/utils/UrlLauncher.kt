package com.ll100.leaf.utils

import android.content.Context
import com.ll100.bang_speak.R
import org.jetbrains.anko.browse

class UrlLauncher {
  companion object {
    fun openUrl(context: Context, urlString: String) {
      var url = urlString
      // Scheme-relative links get the app's URL scheme in front
      if (url.startsWith("://")) {
        url = context.getString(R.string.url_scheme_prefix) + url
      }

      context.browse(url)
    }
  }
}
