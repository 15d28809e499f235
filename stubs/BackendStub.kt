// Stand-in for the SDK's backend, used by the tests and the example only (it does not ship): an
// HTTPS server on 127.0.0.1:443 serving the product API that APIService calls, the analytics
// batch endpoint and the widget page. The build's hosts file points the sandbox environment's host
// names at it, and its TLS key is the one the JVM settings name (javax.net.ssl.keyStore).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import org.json.JSONObject

object BackendStub {
    /** Every analytics event received on /batch, oldest first. */
    val receivedEvents: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** Settings of each known product, by product id. */
    private val products = JSONObject(File("stubs/products.json").readText())

    private const val WIDGET_PAGE =
        "<!DOCTYPE html><html><head><title>Referral widget</title></head><body><div id=\"widget\"></div></body></html>"

    private var server: HttpsServer? = null

    /** Starts the server once for the JVM; later calls find it running. */
    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/api/products/") { handleProduct(it) }
            createContext("/api-analytics/batch") { handleBatch(it) }
            createContext("/mobile/v1/index.html") { respond(it, 200, WIDGET_PAGE, "text/html") }
            start()
        }
    }

    /** A JWT-shaped token for [userId] that expires [secondsLeft] seconds from now; not signed. */
    fun token(userId: String, secondsLeft: Long): String {
        val exp = System.currentTimeMillis() / 1000 + secondsLeft
        val payload = JSONObject().put("sub", userId).put("exp", exp).toString()
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return "${encoder.encodeToString("{\"alg\":\"none\"}".toByteArray())}.${encoder.encodeToString(payload.toByteArray())}.unsigned"
    }

    // GET  /api/products/{productId}/widget-config: the widget configuration for the token's user.
    // POST /api/products/{productId}/token: the TTL of a new token.
    private fun handleProduct(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/api/products/").split("/")
        val action = "${exchange.requestMethod} ${parts.getOrNull(1)}"
        if (parts.size != 2 || action !in setOf("GET widget-config", "POST token")) {
            return respond(exchange, 404, "{\"error\":\"not found\"}")
        }
        val claims = claims(exchange.requestHeaders.getFirst("Authorization"))
        val ttl = claims?.let { it.getLong("exp") * 1000 - System.currentTimeMillis() } ?: 0
        if (claims == null || ttl <= 0) {
            return respond(exchange, 401, "{\"error\":\"invalid or expired token\"}")
        }
        val productId = parts[0]
        val product = products.optJSONObject(productId)
            ?: return respond(exchange, 404, "{\"error\":\"unknown product\"}")

        if (action == "POST token") {
            return respond(exchange, 200, JSONObject().put("tokenTTL", ttl).toString())
        }
        val userId = claims.getString("sub")
        val ucc = MessageDigest.getInstance("SHA-256").digest("$productId/$userId".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(10)
        val configuration = JSONObject(product.toString())
            .put("ucc", ucc)
            .put("referrerId", userId)
            .put("tokenTTL", ttl)
            .put("shareLinks", JSONObject().put("powerplay", "https://${exchange.requestHeaders.getFirst("Host")}/$ucc"))
        respond(exchange, 200, configuration.toString())
    }

    /** The payload of a "Bearer header.payload.signature" token with a user id and expiry, else null. */
    private fun claims(authorization: String?): JSONObject? = try {
        val parts = authorization!!.removePrefix("Bearer ").split(".")
        JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))).takeIf {
            parts.size == 3 && it.optString("sub").isNotEmpty() && it.get("exp") is Number
        }
    } catch (e: Exception) {
        null
    }

    private fun handleBatch(exchange: HttpExchange) {
        val events = try {
            val batch = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() }).getJSONArray("batch")
            (0 until batch.length()).map { batch.getJSONObject(it) }
        } catch (e: Exception) {
            return respond(exchange, 400, "{\"error\":\"malformed batch\"}")
        }
        receivedEvents.addAll(events)
        respond(exchange, 200, "{}")
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
