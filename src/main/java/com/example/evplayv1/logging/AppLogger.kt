package com.example.evplayv1.logging

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Centralized logger that stores logs in memory and also logs to Android Logcat.
 * Stored logs can be retrieved as text.
 */
object AppLogger {

    /**
     * Caps memory use. Once it is exceeded, the oldest entries are dropped first.
     */
    private const val MAX_LOG_ENTRIES = 2000
    private val logBuffer = ConcurrentLinkedQueue<LogEntry>()
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    data class LogEntry(
        val timestamp: Long,
        val level: String,
        val tag: String,
        val message: String
    )

    fun d(tag: String, message: String) {
        Log.d(tag, message)
        addEntry("D", tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        addEntry("I", tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
        addEntry("W", tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e(tag, message, throwable)
            // The stack trace is kept only in the in-memory copy, appended after a newline.
            addEntry("E", tag, "$message\n${throwable.stackTraceToString()}")
        } else {
            Log.e(tag, message)
            addEntry("E", tag, message)
        }
    }

    private fun addEntry(level: String, tag: String, message: String) {
        val entry = LogEntry(
            timestamp = System.currentTimeMillis(),
            level = level,
            tag = tag,
            message = message
        )
        // After each append, entries are polled from the head (the oldest) until at most
        // MAX_LOG_ENTRIES remain.
        logBuffer.offer(entry)

        // Remove oldest entries if buffer is full
        while (logBuffer.size > MAX_LOG_ENTRIES) {
            logBuffer.poll()
        }
    }

    /**
     * Get the most recent logs as a string
     */
    fun getLogs(maxLines: Int = 1000): String {
        val sb = StringBuilder()
        // Copies the queue first so concurrent appends don't affect the output. With 2000 entries
        // and maxLines 1000, entries 1001–2000 are returned. A negative maxLines makes takeLast
        // throw.
        val entries = logBuffer.toList().takeLast(maxLines)

        entries.forEach { entry ->
            val time = synchronized(dateFormat) { dateFormat.format(Date(entry.timestamp)) }
            sb.append("$time ${entry.level}/${entry.tag}: ${entry.message}\n")
        }

        return sb.toString()
    }

    /**
     * Get logs as formatted string (alias for getLogs)
     */
    val logsAsString: String
        get() = getLogs(1000)

    /**
     * Clear all logs
     */
    fun clear() {
        logBuffer.clear()
    }
}
