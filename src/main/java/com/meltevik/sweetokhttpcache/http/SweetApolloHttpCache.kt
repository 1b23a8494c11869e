/*
 * Extends Apollo's HTTP cache so its interceptor is the cleanup-aware SweetHttpCacheInterceptor,
 * and adds clearing of entries by age through the store's delete(timeout).
 */
package com.meltevik.sweetokhttpcache.http

import com.apollographql.apollo.Logger
import com.apollographql.apollo.cache.http.ApolloHttpCache
import com.meltevik.sweetokhttpcache.api.SweetHttpCache
import com.meltevik.sweetokhttpcache.api.SweetHttpCacheStore
import java.io.IOException
import okhttp3.Interceptor

/**
 * Apollo http cache that can also clear the entries older than a timeout.
 */
class SweetApolloHttpCache(
  cacheStore: SweetHttpCacheStore,
  logger: Logger,
) : ApolloHttpCache(cacheStore, logger), SweetHttpCache {
  override fun interceptor(): Interceptor = SweetHttpCacheInterceptor(this, logger)

  override fun clear(timeout: Long) {
    // Age-based clearing only happens when the store is a SweetHttpCacheStore; any other store is
    // left alone, and an IOException is logged rather than thrown to the caller.
    try {
      (cacheStore as? SweetHttpCacheStore)?.delete(timeout)
    } catch (e: IOException) {
      logger.e(e, "Failed to clear http cache")
    }
  }
}
