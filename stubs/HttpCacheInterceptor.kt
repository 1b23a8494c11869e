// Stand-in for Apollo's HttpCacheInterceptor, whose served builds are final (see README).
package com.apollographql.apollo.cache.http

import com.apollographql.apollo.api.cache.http.HttpCache
import com.apollographql.apollo.api.cache.http.HttpCachePolicy.FetchStrategy
import com.apollographql.apollo.api.internal.ApolloLogger
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Answers a request that carries a cache key by its fetch strategy; any other goes to the network.
 */
open class HttpCacheInterceptor(
  protected val cache: ApolloHttpCache,
  protected val logger: ApolloLogger,
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    request.header(HttpCache.CACHE_KEY_HEADER) ?: return chain.proceed(request)
    val network = { chain.proceed(request).let { if (it.isSuccessful) cache.write(it) else it } }
    return when (FetchStrategy.valueOf(request.header(HttpCache.CACHE_FETCH_STRATEGY_HEADER)!!)) {
      FetchStrategy.CACHE_ONLY -> cache.read(request) ?: Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
        .code(504).message("Not in cache").body("".toResponseBody()).build()
      FetchStrategy.CACHE_FIRST -> cache.read(request) ?: network()
      FetchStrategy.NETWORK_FIRST -> try {
        network().let { if (it.isSuccessful) it else cache.read(request)?.also { _ -> it.close() } ?: it }
      } catch (e: IOException) {
        cache.read(request) ?: throw e
      }
      FetchStrategy.NETWORK_ONLY -> network()
    }
  }
}
