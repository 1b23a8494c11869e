package com.meltevik.sweetokhttpcache.client

import com.apollographql.apollo.api.cache.http.HttpCachePolicy
import com.apollographql.apollo.cache.http.ApolloHttpCache
import com.apollographql.apollo.cache.http.DiskLruHttpCacheStore
import com.meltevik.sweetokhttpcache.SweetOkHttpCacheInterceptor
import com.meltevik.sweetokhttpcache.http.SweetApolloHttpCache
import com.meltevik.sweetokhttpcache.http.SweetDiskLruHttpCacheStore
import com.meltevik.sweetokhttpcache.log.SweetLogger
import java.io.File
import okhttp3.OkHttpClient

/**
 * Add the SweetOkHttpCacheInterceptor and the SweetApolloHttpCache interceptor.
 *
 * @param cachePolicies cache policy for each request key
 * @param directory directory where the cache is stored
 * @param cacheSize maximum size of the cache in bytes
 */
fun OkHttpClient.Builder.addSweetOkHttpCache(
    cachePolicies: Map<String, HttpCachePolicy.Policy>,
    directory: File,
    cacheSize: Long = 1048576L
): OkHttpClient.Builder {
    // Interceptors run in the order added, so this one sees each request before the Apollo cache
    // interceptor below.
    addInterceptor(SweetOkHttpCacheInterceptor(cachePolicies))
    // The disk store keeps at most cacheSize bytes; the default 1048576 is 1 MiB.
    addInterceptor(SweetApolloHttpCache(SweetDiskLruHttpCacheStore(directory, cacheSize), SweetLogger()).interceptor())
    return this
}

/**
 * The default cacheSize is 1048576 bytes, which is 1 MiB of disk.
 */
fun OkHttpClient.Builder.addSweetHttpCache(cachePolicies: Map<String, HttpCachePolicy.Policy>, directory: File, cacheSize: Long = 1048576L): OkHttpClient.Builder{
    // Interceptors run in the order added, so this one handles each request before the Apollo
    // cache interceptor.
    addInterceptor(SweetOkHttpCacheInterceptor(cachePolicies))
    addInterceptor(ApolloHttpCache(DiskLruHttpCacheStore(directory, cacheSize)).interceptor())
    return this
}
