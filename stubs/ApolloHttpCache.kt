// Stand-in for Apollo's ApolloHttpCache, whose served builds are final (see README).
package com.apollographql.apollo.cache.http

import com.apollographql.apollo.Logger
import com.apollographql.apollo.api.cache.http.HttpCache
import com.apollographql.apollo.api.cache.http.HttpCacheStore
import com.apollographql.apollo.api.internal.ApolloLogger
import java.io.IOException
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.buffer

/**
 * Http cache that keeps each response in its store: "time code message" and headers, then body.
 */
open class ApolloHttpCache(
  protected val cacheStore: HttpCacheStore,
  logger: Logger? = null,
) {
  protected val logger = ApolloLogger(logger)

  open fun interceptor(): Interceptor = HttpCacheInterceptor(this, logger)

  fun clear() {
    try {
      cacheStore.delete()
    } catch (e: IOException) {
      logger.e(e, "Failed to clear http cache")
    }
  }

  /** The response stored under the request's cache key, or null where none is or it expired. */
  fun read(request: Request): Response? {
    val cacheKey = request.header(HttpCache.CACHE_KEY_HEADER)!!
    val record = cacheStore.cacheRecord(cacheKey) ?: return null
    val head = record.headerSource().buffer().use { it.readUtf8() }.lines().dropLast(1)
    val body = record.bodySource().buffer().use { it.readByteArray() }
    record.close()
    val (storedAt, code, message) = head[0].split(" ", limit = 3)
    val expireTimeout = request.header(HttpCache.CACHE_EXPIRE_TIMEOUT_HEADER)?.toLong() ?: 0L
    if (expireTimeout > 0 && System.currentTimeMillis() - storedAt.toLong() > expireTimeout) return null
    if (request.header(HttpCache.CACHE_EXPIRE_AFTER_READ_HEADER).toBoolean()) cacheStore.remove(cacheKey)
    return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code.toInt()).message(message)
      .headers(Headers.Builder().apply { head.drop(1).forEach { add(it) } }.build())
      .body(body.toResponseBody())
      .build()
  }

  /** Stores the response under its request's cache key and returns it with the body read. */
  fun write(response: Response): Response {
    val body = response.body!!.bytes()
    cacheStore.cacheRecordEditor(response.request.header(HttpCache.CACHE_KEY_HEADER)!!)?.run {
      val head = response.headers.joinToString("") { (name, value) -> "$name: $value\n" }
      headerSink().buffer().use { it.writeUtf8("${System.currentTimeMillis()} ${response.code} ${response.message}\n$head") }
      bodySink().buffer().use { it.write(body) }
      commit()
    }
    return response.newBuilder().body(body.toResponseBody(response.body!!.contentType())).build()
  }
}
