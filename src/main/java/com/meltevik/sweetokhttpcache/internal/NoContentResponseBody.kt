package com.meltevik.sweetokhttpcache.internal

import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * An empty response body: no content type, length 0.
 */
object NoContentResponseBody {
  fun create(): ResponseBody = ByteArray(0).toResponseBody()
}
