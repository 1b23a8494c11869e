/*
 * Wraps Apollo's HTTP cache interceptor. A request with a CacheCleanerPolicyId header clears the
 * cache and is answered locally without calling chain.proceed. Any other request goes to the
 * parent interceptor unchanged.
 */
package com.meltevik.sweetokhttpcache.http

import com.apollographql.apollo.api.internal.ApolloLogger
import com.apollographql.apollo.cache.http.HttpCacheInterceptor
import com.meltevik.sweetokhttpcache.api.SweetHttpCache
import com.meltevik.sweetokhttpcache.internal.NoContentResponseBody
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

class SweetHttpCacheInterceptor(
  cache: SweetApolloHttpCache,
  logger: ApolloLogger,
) : HttpCacheInterceptor(cache, logger) {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()

    if (request.shouldCleanUpCache()) {
      logger.d("Clean up http cache")
      return request.cleanUpCacheResponse()
    } else {
      return super.intercept(chain)
    }
  }

  private fun Request.shouldCleanUpCache() =
    header("CacheCleanerPolicyId") != null

  // Cleans the cache as the request asks and answers with an empty 200 response
  private fun Request.cleanUpCacheResponse(): Response {
    // CleanUpAll clears the whole cache, and CleanUp clears entries older than the
    // CacheCleanerPolicyTimeOut value in milliseconds. Any other header value clears nothing but
    // still gets the empty 200 reply.
    if ("CacheCleanerPolicyCleanUpAll" == header("CacheCleanerPolicyId")) {
      cleanUpAllCache()
    } else if ("CacheCleanerPolicyCleanUp" == header("CacheCleanerPolicyId")) {
      cleanUpCache(this)
    }

    // The built response carries the original request and an empty body, so callers get a complete
    // response.
    return Response.Builder()
      .code(200)
      .body(NoContentResponseBody.create())
      .message("OK")
      .protocol(Protocol.HTTP_1_1)
      .request(this)
      .build()
  }

  private fun cleanUpAllCache() {
    cache.clear()
  }

  @Throws(NumberFormatException::class)
  private fun cleanUpCache(request: Request) {
    // Without a timeout header nothing is cleared, and a non-numeric value makes toLong throw a
    // NumberFormatException out of intercept.
    request.header("CacheCleanerPolicyTimeOut")?.let { timeOut ->
      (cache as? SweetHttpCache)?.clear(timeOut.toLong())
    }
  }
}
