/*
 * Downloads a test file on the IO dispatcher, counting bytes while discarding them, and turns the
 * byte count and elapsed time into megabits per second.
 */
package com.bririro.app.ui.screens.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Measures download throughput by fetching a test file. */
class InternetSpeedTestRunner(context: Context, private val okHttpClient: OkHttpClient) {
    /** Downloads [url] whole and returns the throughput in Mbit/s. */
    suspend fun run(url: String): Float = withContext(Dispatchers.IO) {
        // Timing starts before the call, so connection setup counts against the throughput.
        val started = System.nanoTime()
        val bytes = okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            response.body!!.byteStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                }
            }
            total
        }
        // Elapsed time is floored at 1 ms so the division stays finite. Example: 12,500,000 bytes
        // in 2 s is 100,000,000 bits / 2 / 1,000,000 = 50 Mbit/s.
        val seconds = ((System.nanoTime() - started) / 1e9).coerceAtLeast(1e-3)
        (bytes * 8 / seconds / 1_000_000).toFloat()
    }
}
