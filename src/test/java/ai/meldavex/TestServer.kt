/*
 * Runs an in-process HTTP server on a free loopback port. Every request is recorded as a Call,
 * then answered from routes by exact path, or with 404. Tests set routes before the SDK calls and
 * read calls afterwards, while the server thread adds to calls as requests arrive.
 */
package ai.meldavex

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A local HTTP server for tests: answers each path from [routes] (404 otherwise) and records the requests. */
class TestServer : AutoCloseable {
    class Call(val method: String, val path: String, val headers: Map<String, String>, val body: String)
    class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

    val routes = mutableMapOf<String, () -> Reply>()
    val calls = CopyOnWriteArrayList<Call>()
    /**
     * Port 0 lets the system choose a free port, which hostPort reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Only the first value of each header is kept.
            calls += Call(exchange.requestMethod, path, exchange.requestHeaders.mapValues { it.value.first() },
                exchange.requestBody.readBytes().decodeToString())
            // The path excludes the query string. The route runs anew for each request.
            val reply = routes[path]?.invoke() ?: Reply(404)
            exchange.responseHeaders.add("Content-Type", reply.type)
            // -1 tells HttpServer the reply has no body; otherwise the exact length is sent.
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
        start()
    }

    val hostPort get() = "127.0.0.1:${server.address.port}"
    fun url(path: String) = "http://$hostPort$path"
    /**
     * Replaces any earlier route for the same path.
     */
    fun json(path: String, body: String, status: Int = 200) { routes[path] = { Reply(status, body.toByteArray()) } }
    fun callsTo(path: String) = calls.filter { it.path == path }

    override fun close() = server.stop(0)
}
