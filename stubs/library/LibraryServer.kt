// Stands in for the ROM library service the app downloads its zips from (Library.kt), which is
// not part of this project: a small server on 127.0.0.1 that serves the .zip files of one folder.
// GET /list answers {"files":[{"name","size"}]}; GET /<file name> streams that file. Every request
// needs "Authorization: Bearer <key>"; any other key gets 401.
// Start: `library.LibraryServerKt <port> <folder> <key>`; in the app, LIBRARY → "Use another
// library" → http://127.0.0.1:<port>, and the key.
package library

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Serves the zips in [folder] on 127.0.0.1:[port] (0: any free port) to holders of [key]. */
fun startLibrary(port: Int, folder: File, key: String): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { ex ->
        ex.use {
            if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") {
                ex.sendResponseHeaders(401, -1)
                return@use
            }
            val path = URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/"), "UTF-8")
            val zips = folder.listFiles { f -> f.isFile && f.name.endsWith(".zip", ignoreCase = true) }.orEmpty()
            if (path == "list") {
                val body = buildJsonObject {
                    putJsonArray("files") { zips.sortedBy { it.name }.forEach { f -> addJsonObject { put("name", f.name); put("size", f.length()) } } }
                }.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
                return@use
            }
            val file = zips.firstOrNull { it.name == path }
            if (file == null) {
                ex.sendResponseHeaders(404, -1)
                return@use
            }
            ex.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(ex.responseBody) }
        }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val folder = File(args.getOrNull(1) ?: ".")
    val key = args.getOrNull(2) ?: error("usage: <port> <folder> <key>")
    val server = startLibrary(port, folder, key)
    println("ROM library: http://127.0.0.1:${server.address.port}/ serving ${folder.absolutePath}")
}
