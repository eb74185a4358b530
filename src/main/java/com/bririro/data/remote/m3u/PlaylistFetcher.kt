package com.bririro.data.remote.m3u

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.OkHttpClient
import okhttp3.Request

/** Opens a playlist or guide by URL: http(s) through OkHttp, file:// from the app's storage. */
class PlaylistFetcher(private val httpClient: OkHttpClient) {

    suspend fun <T> open(url: String, read: (InputStream) -> T): T = runInterruptible(Dispatchers.IO) {
        if (url.startsWith("file://")) {
            File(URI(url)).inputStream().use(read)
        } else {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("The server answered HTTP ${response.code}.")
                response.body!!.byteStream().use(read)
            }
        }
    }

    /** Throws unless [url] can be read and starts as an M3U playlist does. */
    suspend fun checkPlaylist(url: String) {
        // Trimming and dropping a leading byte order mark let such files pass, and an empty source
        // yields null, which fails the check below.
        val header = open(url) { input ->
            input.bufferedReader().lineSequence().map { it.trim().removePrefix("\uFEFF") }.firstOrNull { it.isNotEmpty() }
        }
        if (header?.startsWith("#EXTM3U") != true) throw IOException("This is not an M3U playlist.")
    }
}
