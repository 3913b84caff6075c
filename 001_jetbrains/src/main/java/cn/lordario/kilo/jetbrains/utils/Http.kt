package cn.lordario.kilo.jetbrains.utils

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * All clients built from here share one connection pool and dispatcher. The read timeout is long
 * because model answers stream slowly; callers may set shorter ones.
 */
private val baseClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
}

fun generateOkHttpClientBuilder(): OkHttpClient.Builder = baseClient.newBuilder()
