// Stand-in for the servers the app calls and that can't be had here: the sign-in service (OIDC)
// at auth.company.example and the back end at the api.*.example hosts. One HTTPS server on
// 127.0.0.1:443 serves them all; the JVM's hosts file points those names here and its trust store
// holds this server's self-signed certificate (both made by the build). State is kept in memory.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(
    private val port: Int = 443,
    private val keystore: String = System.getProperty("standin.keystore", "target/stub-server.p12"),
    private val address: String = System.getProperty("standin.address", "127.0.0.1"),
) {
    /** One request: its method, path, matched path groups, query, headers and body. */
    class Call(val exchange: HttpExchange, val groups: List<String>, val server: StandInServer) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.rawPath
        val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val body: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query: Map<String, String> = form(exchange.requestURI.rawQuery)
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun json() = JSONObject(body)
        fun form() = form(body)

        /** The subject of the bearer token, or a 401 answer. */
        fun subject(): String = server.auth.subjectOf(header("Authorization")?.removePrefix("Bearer ")?.trim())
            ?: throw Refusal(401, JSONObject().put("cause", "unauthorized"))
    }

    /** A refusal answered with its status and JSON body. */
    class Refusal(val status: Int, val body: JSONObject = JSONObject()) : RuntimeException("http_$status")

    class Answer(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Answer)

    private val routes = mutableListOf<Route>()
    private var server: HttpsServer? = null

    /** Every request in arrival order, as "METHOD path", for runs and tests to read. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    lateinit var auth: SignIn
        private set
    lateinit var organizaciones: Organizaciones
        private set
    lateinit var puestos: Puestos
        private set
    lateinit var vacantes: Vacantes
        private set
    lateinit var procesos: Procesos
        private set
    lateinit var avisos: Avisos
        private set
    lateinit var ciudades: Ciudades
        private set
    lateinit var entrevistas: Entrevistas
        private set

    init {
        reset()
    }

    /** Forgets every route and all state, then serves a fresh back end. */
    fun reset(): StandInServer = synchronized(this) {
        routes.clear()
        requests.clear()
        auth = SignIn(this)
        organizaciones = Organizaciones(this)
        puestos = Puestos(this)
        vacantes = Vacantes(this)
        procesos = Procesos(this)
        avisos = Avisos(this)
        ciudades = Ciudades(this)
        entrevistas = Entrevistas(this)
        this
    }

    fun route(method: String, pattern: String, handler: (Call) -> Answer) {
        routes += Route(method, Regex(pattern), handler)
    }

    fun start(): StandInServer {
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, PASSWORD) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val ssl = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(address, port), 64).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newFixedThreadPool(8) { task -> Thread(task, "stand-in").apply { isDaemon = true } }
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private val inFlight = java.util.concurrent.atomic.AtomicInteger()
    @Volatile private var lastAnswered = 0L

    /** Whether a request is being served or one was answered in the last [quietMillis]. */
    fun busy(quietMillis: Long) = inFlight.get() > 0 || System.currentTimeMillis() - lastAnswered < quietMillis

    private fun handle(exchange: HttpExchange) {
        inFlight.incrementAndGet()
        try {
            serve(exchange)
        } finally {
            lastAnswered = System.currentTimeMillis()
            inFlight.decrementAndGet()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += "${exchange.requestMethod} $path"
        val answer = try {
            val (route, match) = routes.asSequence()
                .filter { it.method == exchange.requestMethod }
                .mapNotNull { route -> route.pattern.matchEntire(path)?.let { route to it } }
                .firstOrNull() ?: throw Refusal(404, JSONObject().put("cause", "not_found"))
            synchronized(this) { route.handler(Call(exchange, match.groupValues.drop(1), this)) }
        } catch (refusal: Refusal) {
            json(refusal.status, refusal.body)
        } catch (failure: Exception) {
            json(400, JSONObject().put("cause", "bad_request").put("detail", failure.message.orEmpty()))
        }
        answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        exchange.responseBody.use { it.write(answer.body) }
    }

    companion object {
        /** The one server of this JVM (port 443 can be bound once), started on first use. */
        val shared: StandInServer by lazy { StandInServer().start() }

        private val PASSWORD = "changeit".toCharArray()

        fun json(status: Int, value: Any): Answer = Answer(status, value.toString().toByteArray(Charsets.UTF_8))
        fun ok(value: JSONObject) = json(200, value)
        fun ok(value: JSONArray) = json(200, value)

        fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }
}
