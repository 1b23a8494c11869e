package com.meltevik.sweetokhttpcache.api

/**
 * Http cache that can clear the entries older than a timeout.
 */
interface SweetHttpCache {
  fun clear(timeout: Long)
}
