package com.meltevik.sweetokhttpcache.client

import com.apollographql.apollo.api.cache.http.HttpCachePolicy
import com.apollographql.apollo.cache.http.ApolloHttpCache
import com.apollographql.apollo.cache.http.DiskLruHttpCacheStore
import com.meltevik.sweetokhttpcache.SweetCacheInterceptor
import java.io.File
import okhttp3.OkHttpClient

/**
 * The default cacheSize is 1048576 bytes, which is 1 MiB of disk.
 */
fun OkHttpClient.Builder.addSweetHttpCache(cachePolicies: Map<String, HttpCachePolicy.Policy>, directory: File, cacheSize: Long = 1048576L): OkHttpClient.Builder{
    // Interceptors run in the order added, so this one handles each request before the Apollo
    // cache interceptor.
    addInterceptor(SweetCacheInterceptor(cachePolicies))
    addInterceptor(ApolloHttpCache(DiskLruHttpCacheStore(directory, cacheSize)).interceptor())
    return this
}
