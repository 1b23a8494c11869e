/*
 * Drives clients built by both builder extensions against a MockWebServer whose reply body is the
 * request path and the server's running request count, so a count that repeats shows the reply
 * came from the cache. The test reads entries off the disk as the sweet- files in a temporary
 * folder, and it sends cleanup through request headers.
 */
package com.meltevik.sweetokhttpcache

import com.apollographql.apollo.api.cache.http.HttpCachePolicy
import com.meltevik.sweetokhttpcache.client.addSweetHttpCache
import com.meltevik.sweetokhttpcache.client.addSweetOkHttpCache
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The jobs through the clients a caller builds, against a server that answers "path count".
 */
class SweetOkHttpCacheTest {
  @get:Rule val server = MockWebServer()
  @get:Rule val folder = TemporaryFolder()

  init {
    server.dispatcher = object : Dispatcher() {
      // requestCount already includes the request being answered, so the first reply is "/a 1".
      override fun dispatch(request: RecordedRequest) = MockResponse().setBody("${request.path} ${server.requestCount}")
    }
  }

  private val policies by lazy { mapOf(url("/a") to HttpCachePolicy.CACHE_FIRST, url("/n") to HttpCachePolicy.NETWORK_ONLY) }
  /**
   * Lazy because folder.root throws until the TemporaryFolder rule has created the folder inside a
   * test.
   */
  private val client by lazy { OkHttpClient.Builder().addSweetOkHttpCache(policies, folder.root).build() }

  private fun url(path: String) = server.url(path).toString()

  private fun OkHttpClient.get(path: String, cleanerId: String? = null, timeOut: String? = null): String {
    val request = Request.Builder().url(url(path))
    cleanerId?.let { request.header("CacheCleanerPolicyId", it) }
    timeOut?.let { request.header("CacheCleanerPolicyTimeOut", it) }
    // Gives "code body", so each assert checks status and body in one string.
    return newCall(request.build()).execute().use { "${it.code} ${it.body!!.string()}" }
  }

  /**
   * Only sweet- names are entries; DiskLruCache also keeps its journal in this folder.
   */
  private fun sweetFiles() = folder.root.list()!!.filter { it.startsWith("sweet-") }.sorted()

  @Test fun cachesOnlyTheUrlsWithAPolicyByItsStrategyUnderTheMd5OfTheUrl() {
    assertEquals("200 /a 1", client.get("/a"))
    assertEquals("200 /a 1", client.get("/a"))
    assertEquals("200 /x 2", client.get("/x"))
    assertEquals("200 /x 3", client.get("/x"))
    val key = "sweet-" + url("/a").encodeUtf8().md5().hex()
    // Each entry is the files key.0 (head) and key.1 (body); /x has no policy and leaves none.
    assertEquals(listOf("$key.0", "$key.1"), sweetFiles())
    assertEquals("200 /n 4", client.get("/n"))
    // NETWORK_ONLY never reads the cache, so each call reaches the server.
    assertEquals("200 /n 5", client.get("/n"))
  }

  @Test fun cleanUpAllRemovesTheSweetEntriesWithoutTheNetwork() {
    client.get("/a")
    val other = File(folder.root, "other").apply { writeText("kept") }
    // The cleanup call gets an empty 200 from the cache, and the server still counts only the
    // first request.
    assertEquals("200 ", client.get("/c", "CacheCleanerPolicyCleanUpAll"))
    assertEquals(listOf<String>(), sweetFiles())
    assertEquals("kept", other.readText())
    assertEquals(1, server.requestCount)
  }

  @Test fun cleanUpRemovesOnlyTheEntriesOlderThanTheTimeout() {
    client.get("/a")
    client.get("/n")
    // Four files, two per entry, sorted by key, so the md5 order decides which entry counts as
    // old, not the call order.
    val (old, young) = sweetFiles().chunked(2)
    // Sets the old entry's files back 60 s, past the 30000 ms timeout sent below.
    old.forEach { File(folder.root, it).setLastModified(System.currentTimeMillis() - 60_000) }
    client.get("/c", "CacheCleanerPolicyCleanUp", "30000")
    assertEquals(young, sweetFiles())
  }

  @Test fun plainCacheCachesByPolicyAndSendsCleanUpToTheNetwork() {
    val plain = OkHttpClient.Builder().addSweetHttpCache(policies, folder.root).build()
    assertEquals("200 /a 1", plain.get("/a"))
    assertEquals("200 /a 1", plain.get("/a"))
    // The plain Apollo cache ignores the cleanup header, so this call reaches the server as its
    // second request.
    assertEquals("200 /c 2", plain.get("/c", "CacheCleanerPolicyCleanUpAll"))
  }

  @Test fun cleanUpWithoutTimeoutOrWithAnotherIdRemovesNothingAndABadTimeoutThrows() {
    client.get("/a")
    client.get("/c", "CacheCleanerPolicyCleanUp")
    // Another id still gets an empty 200 without the network, but it removes nothing.
    assertEquals("200 ", client.get("/c", "Other", "0"))
    assertEquals(2, sweetFiles().size)
    // A timeout that is not a number throws NumberFormatException out of the call.
    assertThrows(NumberFormatException::class.java) { client.get("/c", "CacheCleanerPolicyCleanUp", "soon") }
  }
}
