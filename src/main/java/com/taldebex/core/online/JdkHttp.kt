/*
 * Sends one request over HttpURLConnection with fixed timeouts and the given headers, writes any
 * body, and returns status plus UTF-8 text before disconnecting.
 */
package com.taldebex.core.online

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** Plain JDK HTTP. */
object JdkHttp : Http {
    @Throws(IOException::class)
    override fun send(
        method: String, url: String, headers: Map<String, String>, body: String?,
    ): HttpResponse {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // Connecting may take 10 s and each read 15 s before IOException.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.useCaches = false
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = conn.responseCode
            // From status 400 up, inputStream would throw, so the error stream is read; when null,
            // the body is empty.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
            return HttpResponse(status, text)
        } finally {
            conn.disconnect()
        }
    }
}
