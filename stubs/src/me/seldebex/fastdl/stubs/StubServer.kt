// Stand-in for the outside servers the app names: the catalog server (/api), the content server
// (/content, with byte ranges), the cover art server (any .jpg path) and the update server
// (/update). It serves the data files beside it in stubs/ on 127.0.0.1.
package me.seldebex.fastdl.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubServer(private val dir: File, private val bytesPerSecond: Long = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val catalog = JSONObject(File(dir, "catalog.json").readText())
    private val titles = (0 until catalog.getJSONArray("titles").length()).map { catalog.getJSONArray("titles").getJSONObject(it) }
        .onEach { it.put("size", File(dir, "content/" + it.getString("file")).length()) }
    /** The newest version the update server reports; latest.json's unless set. */
    @Volatile var latestCode = JSONObject(File(dir, "update/latest.json").readText()).getInt("code")
    /** Number of requests each path prefix has answered. */
    val hits = java.util.concurrent.ConcurrentHashMap<String, Int>()

    val base: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/") { ex -> try { route(ex) } finally { ex.close() } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        hits.merge(path.split('/').getOrNull(1) ?: "", 1, Int::plus)
        when {
            path == "/api/meta" -> json(ex, JSONObject().put("titles", titles.size).put("size", titles.sumOf { it.getLong("size") }))
            path == "/api/categories" -> json(ex, JSONArray(catalog.getJSONArray("categories").let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map { c ->
                    val subs = c.getJSONArray("subcategories").let { s -> (0 until s.length()).map { s.getJSONObject(it) } }
                    JSONObject(c.toString()).put("titles", titles.count { it.getInt("cat") == c.getInt("id") })
                        .put("subcategories", JSONArray(subs.map { s ->
                            JSONObject(s.toString()).put("titles", titles.count { it.getInt("sub") == s.getInt("id") })
                        }))
                }
            }))
            path == "/api/titles" -> list(ex, titles.filter {
                it.getInt("cat").toString() == q["cat"] && (q["sub"] == null || it.getInt("sub").toString() == q["sub"])
            })
            path == "/api/search" -> {
                val s = (q["q"] ?: "").lowercase()
                list(ex, titles.filter {
                    when (q["by"]) {
                        "TitleID" -> it.getString("title_id").lowercase().contains(s)
                        "ProductCode" -> it.getString("prod").lowercase().contains(s)
                        else -> it.getString("name").lowercase().contains(s) || it.getString("alt").lowercase().contains(s)
                    }
                })
            }
            path.startsWith("/api/title/") -> titles.firstOrNull { it.getInt("id").toString() == path.substringAfterLast('/') }
                ?.let { json(ex, it) } ?: send(ex, 404, ByteArray(0))
            path.startsWith("/content/") -> titles.firstOrNull { it.getInt("id").toString() == path.substringAfterLast('/') }
                ?.let { content(ex, File(dir, "content/" + it.getString("file"))) } ?: send(ex, 404, ByteArray(0))
            path == "/update/latest.json" -> json(ex, JSONObject(File(dir, "update/latest.json").readText()).put("code", latestCode))
            path.startsWith("/update/") -> file(ex, File(dir, path.removePrefix("/")))
            else -> file(ex, File(dir, "covers$path"))
        }
    }

    private fun list(ex: HttpExchange, l: List<JSONObject>) = json(ex, JSONArray(l.map { t ->
        JSONObject().put("id", t.getInt("id")).put("cat", t.getInt("cat")).put("sub", t.getInt("sub"))
            .put("name", t.getString("name")).put("alt", t.getString("alt")).put("prod", t.getString("prod"))
            .put("size", t.getLong("size")).put("dl", t.getLong("dl")).put("ver", t.getInt("version"))
    }))

    private fun json(ex: HttpExchange, body: Any) {
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, 200, body.toString().toByteArray())
    }

    private fun file(ex: HttpExchange, f: File) =
        if (f.isFile && f.canonicalPath.startsWith(dir.canonicalPath)) send(ex, 200, f.readBytes()) else send(ex, 404, ByteArray(0))

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    /** Honours "Range: bytes=a-b", paced to [bytesPerSecond] per connection when that is set. */
    private fun content(ex: HttpExchange, f: File) {
        val total = f.length()
        val m = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        val from = m?.groupValues?.get(1)?.toLong() ?: 0
        val to = m?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(total - 1) ?: (total - 1)
        if (from > to) { send(ex, 416, ByteArray(0)); return }
        if (m != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/$total")
        ex.sendResponseHeaders(if (m != null) 206 else 200, to - from + 1)
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(from)
            val buf = ByteArray(8192)
            var left = to - from + 1
            val t0 = System.nanoTime(); var sent = 0L
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                ex.responseBody.write(buf, 0, n); left -= n; sent += n
                if (bytesPerSecond > 0) {
                    val ahead = sent * 1000 / bytesPerSecond - (System.nanoTime() - t0) / 1_000_000
                    if (ahead > 0) Thread.sleep(ahead)
                }
            }
        }
    }
}
