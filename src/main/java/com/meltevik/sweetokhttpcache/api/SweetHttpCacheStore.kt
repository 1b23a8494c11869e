package com.meltevik.sweetokhttpcache.api

import com.apollographql.apollo.api.cache.http.HttpCacheStore
import java.io.IOException

/**
 * Http cache store that can delete the entries older than a timeout.
 */
interface SweetHttpCacheStore : HttpCacheStore {
  @Throws(IOException::class)
  fun delete(timeout: Long)
}
