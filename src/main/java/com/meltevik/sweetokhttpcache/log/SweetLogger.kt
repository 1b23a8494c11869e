package com.meltevik.sweetokhttpcache.log

import com.apollographql.apollo.Logger

/**
 * Logger that prints each message formatted with its args, and the throwable's stack trace.
 */
class SweetLogger : Logger {
  override fun log(priority: Int, message: String, t: Throwable?, vararg args: Any) {
    println(message.format(*args))
    t?.printStackTrace()
  }
}
