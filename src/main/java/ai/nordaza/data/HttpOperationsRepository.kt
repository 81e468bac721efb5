/*
 * Serves the operations repository over a JSON HTTP API for three resources of an organization:
 * its profile, its organizational nodes and its puestos maestros. Every other repository operation
 * throws UnsupportedOperationException. All calls go through one private request helper, which
 * adds a bearer token, sends an optional JSON body and returns the answer body, gives null on 404,
 * or throws on any other non-2xx status. JsonWire builds the bodies and parses the answers. Nodes
 * fetched or saved are also kept in a map held by the instance, and organizationalNode reads only
 * from that map.
 */
package ai.nordaza.data

import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.OrganizationalNode
import ai.nordaza.domain.OrganizationalNodeId
import ai.nordaza.domain.Position
import ai.nordaza.domain.PositionId
import ai.nordaza.domain.Puesto
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.Vacancy
import ai.nordaza.domain.VacancyId
import ai.nordaza.domain.WorkContext
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Organization profile, organizational nodes and puestos maestros over HTTP, in the wire formats
 * of JsonWire. The token supplier is read on every request.
 */
class HttpOperationsRepository(
    private val apiBase: URI = URI("https://api.service.example"),
    private val accessToken: () -> String,
) : OperationsRepository {
    // Nodes listed or saved through this instance, so organizationalNode(id) can check relations.
    private val nodes = ConcurrentHashMap<OrganizationalNodeId, OrganizationalNode>()

    override fun organizationProfile(organizationId: OrganizationId): OrganizationProfile? =
        request("GET", perfil(organizationId), null)?.let(JsonWire::parseProfile)

    override fun saveOrganizationProfile(organizationId: OrganizationId, profile: OrganizationProfile) {
        request("PUT", perfil(organizationId), JsonWire.profile(profile))
    }

    /**
     * Reads the same profile resource as organizationProfile, but with the parser for the variant
     * that includes countries; both read/write pairs use one URL.
     */
    fun perfilConPaises(organizationId: OrganizationId): PerfilOrganizacionConPaises? =
        request("GET", perfil(organizationId), null)?.let(JsonWire::parseProfileConPaises)

    fun guardarConPaises(organizationId: OrganizationId, value: PerfilOrganizacionConPaises) {
        request("PUT", perfil(organizationId), JsonWire.profileConPaises(value))
    }

    /**
     * A 404 or an empty body both become "[]", so the result is an empty list rather than null.
     * Each parsed node replaces any cached copy with the same id; nodes absent from this answer
     * stay in the cache.
     */
    override fun organizationalNodes(organizationId: OrganizationId): List<OrganizationalNode> =
        JsonWire.parseNodes(request("GET", nodos(organizationId), null).orEmpty().ifEmpty { "[]" })
            .onEach { nodes[it.id] = it }

    /**
     * Makes no request. It answers only from nodes listed or saved through this instance, so an id
     * not seen yet gives null.
     */
    override fun organizationalNode(id: OrganizationalNodeId): OrganizationalNode? = nodes[id]

    /**
     * The server's answer, not the argument, is parsed and cached, so later reads see what the
     * server returned. A 404 on the PUT makes requireNotNull throw IllegalArgumentException with
     * the message http_status_404.
     */
    override fun saveOrganizationalNode(node: OrganizationalNode) {
        val saved = JsonWire.parseNode(
            requireNotNull(request("PUT", nodos(node.organizationId) + "/" + node.id.value, JsonWire.nodeRequest(node))) { "http_status_404" },
        )
        nodes[saved.id] = saved
    }

    override fun puestosMaestros(organizationId: OrganizationId): List<PuestoMaestro> =
        JsonWire.parsePuestosMaestros(request("GET", puestos(organizationId), null).orEmpty().ifEmpty { "[]" })

    override fun savePuestoMaestro(puesto: PuestoMaestro): PuestoMaestro = JsonWire.parsePuestoMaestro(
        requireNotNull(
            request("PUT", puestos(puesto.organizacionId) + "/" + puesto.puestoId.value, JsonWire.puestoMaestroRequest(puesto)),
        ) { "http_status_404" },
    )

    /**
     * Paths start with a slash, so resolving them against apiBase keeps only its scheme and
     * authority and drops any path apiBase has.
     */
    private fun perfil(organizationId: OrganizationId) = "/api/h03b/organizaciones/${organizationId.value}/perfil"
    private fun nodos(organizationId: OrganizationId) = "/api/h03b/organizaciones/${organizationId.value}/nodos"
    private fun puestos(organizationId: OrganizationId) = "/api/h04/organizaciones/${organizationId.value}/puestos"

    /**
     * Returns the body of a 2xx answer, or null for 404. A blank token fails before connecting;
     * any other status throws "http_status_<code>".
     */
    private fun request(method: String, path: String, body: String?): String? {
        // The token supplier runs before a connection is opened, so a blank token throws
        // IllegalStateException without any network call.
        val bearer = accessToken().takeIf(String::isNotBlank) ?: throw IllegalStateException("h03_session_required")
        val connection = apiBase.resolve(path).toURL().openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000; connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request, including the body written above. On 404 the
            // method returns null without opening the answer stream, and disconnect in finally
            // still runs.
            val status = connection.responseCode
            if (status == 404) return null
            if (status !in 200..299) throw IllegalStateException("http_status_$status")
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returning Nothing lets every unsupported override below satisfy its declared return type
     * with this one call.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("operation_out_of_scope")

    override fun currentContext(): WorkContext? = unsupported()
    override fun saveContext(context: WorkContext) = unsupported()
    override fun organization(id: OrganizationId): Organization? = unsupported()
    override fun position(id: PositionId): Position? = unsupported()
    override fun savePosition(position: Position) = unsupported()
    override fun puesto(id: PuestoId): Puesto? = unsupported()
    override fun savePuesto(puesto: Puesto) = unsupported()
    override fun puestoVersions(id: PuestoId): List<Puesto> = unsupported()
    override fun vacancy(id: VacancyId): Vacancy? = unsupported()
    override fun saveVacancy(vacancy: Vacancy) = unsupported()

    companion object {
        val PROFILE_KEYS = setOf(
            "organizationName", "primaryActivity", "shortDescription", "generalPurpose",
            "businessUnitIds", "branchLocationIds", "approximateSize", "countryOrTerritory",
        )
        val NODE_KEYS = setOf("id", "organizationId", "type", "name")
        val PUESTO_MAESTRO_KEYS = setOf("puestoId", "organizacionId", "nombre", "estado")
    }
}
