package com.bririro.app

import android.content.Context
import java.io.File

/** One saved crash report: the file and its text. */
data class CrashReport(val file: File, val content: String)

/** Crash reports: the uncaught-exception handler writes each to a file in the app's storage. */
object CrashReports {
    /** Installed by the Application: saves the crash, then hands it to the previous handler. */
    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { write(context, thread, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    fun write(context: Context, thread: Thread, error: Throwable): File =
        File(dir(context).apply { mkdirs() }, "crash-${System.currentTimeMillis()}.txt").apply {
            writeText("Thread: ${thread.name}\n${error.stackTraceToString()}")
        }

    /** The newest report, or null when there is none. */
    fun latest(context: Context): CrashReport? =
        dir(context).listFiles()?.maxByOrNull { it.name }?.let { CrashReport(it, it.readText()) }

    fun delete(report: CrashReport) {
        report.file.delete()
    }

    private fun dir(context: Context) = File(context.filesDir, "crash_reports")
}
