/*
 * Apollo's disk LRU store, extended to remove only the entries whose files start with "sweet-",
 * either all of them or only those older than a timeout, while holding the store's write lock for
 * the whole scan.
 */
package com.meltevik.sweetokhttpcache.http

import com.apollographql.apollo.cache.http.DiskLruHttpCacheStore
import com.meltevik.sweetokhttpcache.api.SweetHttpCacheStore
import java.io.File
import java.io.IOException

/**
 * Disk LRU http cache store that can remove its "sweet-" entries.
 */
class SweetDiskLruHttpCacheStore(
  directory: File,
  maxSize: Long,
) : DiskLruHttpCacheStore(directory, maxSize), SweetHttpCacheStore {
  @Throws(IOException::class)
  override fun delete() {
    cacheLock.writeLock().lock()
    try {
      cache.directory.listFiles()
        ?.forEach {
          if (it.name.startsWith("sweet-")) {
            // The regex drops the last dot and what follows it, e.g. "sweet-x.1" becomes
            // "sweet-x"; several files of one entry give the same key, so remove can run more than
            // once for it.
            cache.remove(it.name.replaceFirst("[.][^.]+$".toRegex(), ""))
          }
        }
    } finally {
      cacheLock.writeLock().unlock()
    }
  }

  @Throws(IOException::class)
  override fun delete(timeout: Long) {
    cacheLock.writeLock().lock()
    try {
      cache.directory
        .listFiles()
        ?.filter {
          // Age comes from the file's modification time: a timeout of 60000 removes files
          // untouched for at least a minute, and 0 selects every sweet- file.
          it.name.startsWith("sweet-") &&
            System.currentTimeMillis() - it.lastModified() >= timeout
        }
        ?.forEach {
          cache.remove(it.name.replaceFirst("[.][^.]+$".toRegex(), ""))
        }
    } finally {
      // Unlocking in finally keeps the lock from staying held if remove throws.
      cacheLock.writeLock().unlock()
    }
  }
}
