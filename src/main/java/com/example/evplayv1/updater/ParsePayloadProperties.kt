/*
 * Downloads a properties text file over HTTP GET and pulls out the FILE_HASH and METADATA_SIZE
 * values as a pair. It makes up to three attempts, each with a longer timeout and a longer wait. A
 * 200 response always ends the call, with the pair or with null if either key is missing. Only
 * HTTP errors and exceptions lead to a retry.
 */
package com.example.evplayv1.updater

import java.net.HttpURLConnection
import java.net.URL

/**
 * Parses payload properties from the properties file
 * Returns (fileHash, metadataSize) or null if failed
 */
internal suspend fun parsePayloadProperties(propertiesUrl: String): Pair<String, String>? {
    var lastException: Exception? = null
    // repeat is inline, so a return inside the lambda leaves the whole function.
    repeat(3) { attempt ->
        var connection: HttpURLConnection? = null
        try {
            android.util.Log.d("OSUpdateManager", "Parsing properties from: $propertiesUrl (attempt ${attempt + 1}/3)")
            val url = URL(propertiesUrl)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Gives timeouts of 10, 20 and 30 seconds for attempts 0, 1 and 2.
                connectTimeout = 10_000 * (attempt + 1) // Increase timeout with each retry
                readTimeout = 10_000 * (attempt + 1)
                setRequestProperty("Connection", "close") // Prevent connection reuse
            }

            val responseCode = connection.responseCode
            android.util.Log.d("OSUpdateManager", "Properties URL response code: $responseCode")

            if (responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.bufferedReader().use { reader ->
                    var fileHash = ""
                    var metadataSize = ""

                    reader.forEachLine { line ->
                        when {
                            // The prefixes are 10 and 14 characters long, so substring keeps only
                            // the value. A repeated key overwrites the earlier value.
                            line.startsWith("FILE_HASH=") -> fileHash = line.substring(10).trim()
                            line.startsWith("METADATA_SIZE=") -> metadataSize = line.substring(14).trim()
                        }
                    }

                    android.util.Log.d("OSUpdateManager", "Parsed: FILE_HASH='$fileHash', METADATA_SIZE='$metadataSize'")

                    // A missing key returns null at once, with no retry, since the server did
                    // answer.
                    if (fileHash.isEmpty() || metadataSize.isEmpty()) {
                        android.util.Log.e("OSUpdateManager", "Missing required properties from $propertiesUrl. FILE_HASH empty: ${fileHash.isEmpty()}, METADATA_SIZE empty: ${metadataSize.isEmpty()}")
                        return null
                    }

                    return Pair(fileHash, metadataSize)
                }
            } else {
                // errorStream can be null, for example when there is no body, so a placeholder
                // text is used.
                val errorBody = connection.errorStream?.bufferedReader()?.readText() ?: "No error body"
                android.util.Log.e("OSUpdateManager", "Failed to download properties: HTTP $responseCode. Error: $errorBody")
                lastException = Exception("HTTP $responseCode: $errorBody")
                // HTTP errors go straight to the next attempt, without the error log and delay
                return@repeat
            }
        } catch (e: Exception) {
            // Covers bad URLs, connection failures and read errors, which reach the log and delay
            // below.
            lastException = e
        } finally {
            // Runs on every path, including the early returns above.
            connection?.disconnect()
        }

        android.util.Log.e("OSUpdateManager", "Error parsing payload properties (attempt ${attempt + 1}/3)", lastException)
        if (attempt < 2) {
            // Waits 1 s after the first attempt and 2 s after the second.
            kotlinx.coroutines.delay(1_000L * (attempt + 1)) // Wait longer with each retry
        }
    }

    // Reached only when every attempt ended in an HTTP error or an exception.
    android.util.Log.e("OSUpdateManager", "Failed to parse payload properties after 3 attempts", lastException)
    return null
}
