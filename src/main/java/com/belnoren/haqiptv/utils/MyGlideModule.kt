/*
 * Registers an OkHttp client as Glide's loader for GlideUrl, so every image fetched by URL uses
 * 5-second connect and read timeouts and fixed request headers.
 */
package com.belnoren.haqiptv.utils

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule

import java.io.InputStream
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MyGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    // header() replaces any User-Agent or Connection value already set, so each
                    // image request carries exactly these two values.
                    val request: Request = chain.request().newBuilder()
                        .header("User-Agent", "IPTVSmarters")
                        .header("Connection", "keep-alive")
                        .build()
                    return chain.proceed(request)
                }
            })
            .build()

        // replace drops the default GlideUrl-to-InputStream loaders rather than adding alongside
        // them, so this client is the one used.
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(client)
        )
    }
}
