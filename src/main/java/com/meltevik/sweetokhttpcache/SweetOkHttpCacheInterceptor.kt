/*
 * Puts the Apollo http cache headers on each request whose full url string has a policy in the
 * map, so the Apollo cache interceptor added after it can key, fetch and expire that request; any
 * other request passes through unchanged.
 */
package com.meltevik.sweetokhttpcache

import com.apollographql.apollo.api.cache.http.HttpCache
import com.apollographql.apollo.api.cache.http.HttpCachePolicy
import okhttp3.Interceptor
import okhttp3.Response
import okio.ByteString.Companion.encodeUtf8

/**
 * Puts the Apollo http cache headers of its policy on each request whose url has a cache policy.
 */
class SweetOkHttpCacheInterceptor(
  private val cachePolicies: Map<String, HttpCachePolicy.Policy>,
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val url = request.url.toString()
    // The lookup matches the exact url string, query included.
    val policy = cachePolicies[url] ?: return chain.proceed(request)
    // The key is "sweet-" plus the url's MD5 in hex, so one url always maps to one entry.
    return chain.proceed(
      request.newBuilder()
        .header(HttpCache.CACHE_KEY_HEADER, "sweet-" + url.encodeUtf8().md5().hex())
        .header(HttpCache.CACHE_FETCH_STRATEGY_HEADER, policy.fetchStrategy.name)
        .header(HttpCache.CACHE_EXPIRE_TIMEOUT_HEADER, policy.expireTimeoutMs().toString())
        .header(HttpCache.CACHE_EXPIRE_AFTER_READ_HEADER, policy.expireAfterRead.toString())
        .build(),
    )
  }
}
