/*
 * Implements OperationsRepository over HTTP with JSON bodies, but only the organization profile
 * (read and replace) and organizational nodes (list and create) reach the server. Every remote
 * call goes through request, which joins base and a path, sends the bearer token and requires one
 * exact status code. The work context is kept only in this instance. Single-item lookups return
 * null and puesto versions return an empty list, while master puestos and saving puestos,
 * positions or vacancies throw operation_out_of_scope.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.OrganizationalNode
import ai.nordaza.domain.OrganizationalNodeId
import ai.nordaza.domain.OrganizationalNodeType
import ai.nordaza.domain.Position
import ai.nordaza.domain.PositionId
import ai.nordaza.domain.Puesto
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.Vacancy
import ai.nordaza.domain.VacancyId
import ai.nordaza.domain.WorkContext

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

internal class AndroidHttpOperationsRepository(
    private val base: String,
    private val bearer: String
) : OperationsRepository {
    /**
     * Held only in memory and never sent to the server, so a new instance starts with no context.
     */
    private var context: WorkContext? = null
    override fun organization(id: OrganizationId): Organization? = null
    override fun saveContext(context: WorkContext) { this.context = context }
    override fun currentContext(): WorkContext? = context

    override fun organizationProfile(organizationId: OrganizationId): OrganizationProfile? {
        val path = "${organizationId.value}/perfil"
        val payload = request("GET", path, null, HttpURLConnection.HTTP_OK)
        val json = JSONObject(payload)
        // Reads a required array of strings and wraps each one, so ["a","b"] gives two node ids;
        // getJSONArray throws JSONException if the key is missing or is not an array.
        fun ids(name: String): List<OrganizationalNodeId> {
            val array = json.getJSONArray(name)
            return (0 until array.length()).map { OrganizationalNodeId(array.getString(it)) }
        }
        // The name, activity and description fields are required and getString throws if they are
        // absent; the other three go through optNullable, so a missing key or JSON null becomes
        // null.
        return OrganizationProfile(
            organizationName = json.getString("organizationName"),
            primaryActivity = json.getString("primaryActivity"),
            shortDescription = json.getString("shortDescription"),
            generalPurpose = json.optNullable("generalPurpose"),
            businessUnitIds = ids("businessUnitIds"),
            branchLocationIds = ids("branchLocationIds"),
            approximateSize = json.optNullable("approximateSize"),
            countryOrTerritory = json.optNullable("countryOrTerritory")
        )
    }

    override fun saveOrganizationProfile(organizationId: OrganizationId, profile: OrganizationProfile) {
        val path = "${organizationId.value}/perfil"
        val outbound = JSONObject()
        outbound.put("organizationName", profile.organizationName)
        outbound.put("primaryActivity", profile.primaryActivity)
        outbound.put("shortDescription", profile.shortDescription)
        // On Android, putting a null value removes the key, so null optional fields are left out
        // of the body rather than sent as JSON null.
        outbound.put("generalPurpose", profile.generalPurpose)
        outbound.put("businessUnitIds", JSONArray(profile.businessUnitIds.map { it.value }))
        outbound.put("branchLocationIds", JSONArray(profile.branchLocationIds.map { it.value }))
        outbound.put("approximateSize", profile.approximateSize)
        outbound.put("countryOrTerritory", profile.countryOrTerritory)
        // Only the 200 status matters here; the response body is discarded.
        request("PUT", path, outbound, HttpURLConnection.HTTP_OK)
    }

    override fun saveOrganizationalNode(node: OrganizationalNode) {
        val path = "${node.organizationId.value}/nodos"
        val outbound = JSONObject()
        // The enum constant name is sent, and organizationalNodes reads it back with valueOf, so
        // both sides must use the same spelling.
        outbound.put("type", node.type.name)
        outbound.put("name", node.name)
        request("POST", path, outbound, HttpURLConnection.HTTP_CREATED)
    }

    override fun organizationalNodes(organizationId: OrganizationId): List<OrganizationalNode> {
        val path = "${organizationId.value}/nodos"
        val payload = request("GET", path, null, HttpURLConnection.HTTP_OK)
        val json = JSONArray(payload)
        return (0 until json.length()).map {
            val item = json.getJSONObject(it)
            OrganizationalNode(
                id = OrganizationalNodeId(item.getString("id")),
                organizationId = OrganizationId(item.getString("organizationId")),
                type = OrganizationalNodeType.valueOf(item.getString("type")),
                name = item.getString("name")
            )
        }
    }

    override fun organizationalNode(id: OrganizationalNodeId): OrganizationalNode? = null

    override fun savePuestoMaestro(puesto: PuestoMaestro): PuestoMaestro = unsupported()

    override fun puestosMaestros(organizationId: OrganizationId): List<PuestoMaestro> = unsupported()
    override fun puesto(id: PuestoId): Puesto? = null
    override fun puestoVersions(id: PuestoId): List<Puesto> = emptyList()
    override fun position(id: PositionId): Position? = null
    override fun vacancy(id: VacancyId): Vacancy? = null

    /**
     * The URL is base, a slash, then path, so base x and organization id 7 give x/7/perfil.
     */
    private fun request(method: String, path: String, body: JSONObject?, expected: Int): String {
        val connection = URL("$base/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.setRequestProperty("Authorization", "Bearer $bearer")
        connection.setRequestProperty("Content-Type", "application/json")
        if (body != null) {
            // doOutput must be set before outputStream is opened, and only when a body is present.
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Reading responseCode sends the request and waits for the reply, within the 8-second
        // limits.
        val status = connection.responseCode
        // Non-2xx replies are read from errorStream, which can be null; orEmpty then turns the
        // payload into an empty string.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val payload = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Any status other than the exact expected one fails, even another 2xx: a PUT answered
        // with 204 throws http_status_204.
        if (status != expected) throw IllegalStateException("http_status_$status")
        connection.disconnect()
        return payload
    }

    /**
     * isNull is true both for a missing key and for JSON null.
     */
    private fun JSONObject.optNullable(name: String): String? = if (isNull(name)) null else getString(name)

    private fun unsupported(): Nothing = throw IllegalStateException("operation_out_of_scope")

    override fun savePuesto(puesto: Puesto): Nothing = unsupported()

    override fun savePosition(position: Position): Nothing = unsupported()

    override fun saveVacancy(vacancy: Vacancy): Nothing = unsupported()
}
