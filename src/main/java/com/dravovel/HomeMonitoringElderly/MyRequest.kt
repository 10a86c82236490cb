/*
 * Fetches a URL's body as text on the caller's thread, with 10-second connect and read timeouts.
 * It turns any IOException, including an HTTP error status or a refused connection, into an empty
 * string.
 */
package com.dravovel.HomeMonitoringElderly

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP GET，在调用者的线程上执行：myRequest[url] 返回响应内容，请求失败时返回 ""。
 */
class MyRequest {
    operator fun get(url: String): String {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            try {
                // This decodes as UTF-8, Kotlin's default for bufferedReader, whatever charset the
                // response declares.
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            ""
        }
    }
}
