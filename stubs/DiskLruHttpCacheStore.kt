// Stand-in for Apollo's DiskLruHttpCacheStore, whose served builds are final (see README).
package com.apollographql.apollo.cache.http

import com.apollographql.apollo.api.cache.http.HttpCacheRecord
import com.apollographql.apollo.api.cache.http.HttpCacheRecordEditor
import com.apollographql.apollo.api.cache.http.HttpCacheStore
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import okio.sink
import okio.source

/**
 * Http cache store on a DiskLruCache: the record with key K is the files K.0 (head) and K.1 (body).
 */
open class DiskLruHttpCacheStore(
  directory: File,
  maxSize: Long,
) : HttpCacheStore {
  protected val cache: DiskLruCache = DiskLruCache.open(directory, 1, 2, maxSize)
  protected val cacheLock: ReadWriteLock = ReentrantReadWriteLock()

  override fun cacheRecord(cacheKey: String): HttpCacheRecord? {
    val snapshot = cacheLock.readLock().withLock { cache.get(cacheKey) } ?: return null
    return object : HttpCacheRecord {
      override fun headerSource() = snapshot.getInputStream(0).source()
      override fun bodySource() = snapshot.getInputStream(1).source()
      override fun close() = snapshot.close()
    }
  }

  override fun cacheRecordEditor(cacheKey: String): HttpCacheRecordEditor? {
    val editor = cacheLock.readLock().withLock { cache.edit(cacheKey) } ?: return null
    return object : HttpCacheRecordEditor {
      override fun headerSink() = editor.newOutputStream(0).sink()
      override fun bodySink() = editor.newOutputStream(1).sink()
      override fun abort() = editor.abort()
      override fun commit() = editor.commit()
    }
  }

  override fun remove(cacheKey: String) {
    cacheLock.readLock().withLock { cache.remove(cacheKey) }
  }

  override fun delete() {
    // Apollo's store reopens a fresh cache after deleting it; this stub leaves the cache closed.
    cacheLock.writeLock().withLock { cache.delete() }
  }
}
