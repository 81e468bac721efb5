/*
 * Fetches the caller's organizations over HTTP with a bearer token and turns every outcome into an
 * OrganizationLoadResult. load opens a GET with fixed timeouts and maps connect and status-read
 * failures through transport. A 200 body goes through parseOrganizations, and 401, 403 and other
 * codes get their own results. Each result built inside the try block is passed once to observe,
 * which hands the observer only the token's UTF-8 byte length, and finally always disconnects the
 * connection.
 */
package ai.nordaza.data

import ai.nordaza.domain.AuthorizedOrganizationsRepository
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.OrganizationRole
import ai.nordaza.domain.OrganizationTransportClassification
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * connectionFactory receives the fully resolved organizations URL. The default observer prints
 * each event's safeLogLine.
 */
class HttpAuthorizedOrganizationsRepository(
    private val apiBase: URI = URI(DEFAULT_API_BASE),
    private val connectionFactory: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val observer: (OrganizationRequestEvent) -> Unit = { println(it.safeLogLine()) },
) : AuthorizedOrganizationsRepository {
    override fun load(accessToken: String): OrganizationLoadResult {
        // Measured before connecting so every observed event can carry it. For example, "abc"
        // gives 3, while "é" gives 2.
        val bearerBytes = accessToken.toByteArray(Charsets.UTF_8).size
        val connection = connectionFactory(apiBase.resolve(ORGANIZATIONS_PATH).toURL())
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
        connection.readTimeout = READ_TIMEOUT_MILLIS
        try {
            try {
                connection.connect()
            } catch (exception: Exception) {
                // connectPhase = true makes a SocketTimeoutException here CONNECT_TIMEOUT. No
                // status exists yet, so null is observed.
                return transport(exception, connectPhase = true).also { observe(bearerBytes, it, null) }
            }
            val statusCode = try {
                connection.responseCode
            } catch (exception: Exception) {
                // Reading the status line waits on the server, so a timeout here is classified as
                // READ_TIMEOUT.
                return transport(exception, connectPhase = false).also { observe(bearerBytes, it, null) }
            }
            val result = when (statusCode) {
                200 -> try {
                    val body = connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // Bodies larger than 4 MiB are rejected.
                            require(output.size() + count <= 4 * 1024 * 1024)
                            output.write(buffer, 0, count)
                        }
                        output.toByteArray()
                    }
                    parseOrganizations(String(body, Charsets.UTF_8))
                } catch (exception: Exception) {
                    OrganizationLoadResult.BodyUnmapped
                }
                401 -> OrganizationLoadResult.Unauthorized
                403 -> OrganizationLoadResult.Forbidden
                else -> OrganizationLoadResult.HttpOther(statusCode)
            }
            observe(bearerBytes, result, statusCode)
            return result
        } finally {
            // Runs on the early returns as well.
            connection.disconnect()
        }
    }

    // Never throws: any exception inside runCatching becomes BodyUnmapped.
    internal fun parseOrganizations(json: String): OrganizationLoadResult {
        return runCatching {
            // Strips a leading byte-order mark before parsing.
            val root = OrganizationJsonReader(json.removePrefix("\uFEFF")).read()
            val items = root as? List<*> ?: error("organization_array_required")
            // The lambda is inline, so this returns Empty from parseOrganizations itself.
            if (items.isEmpty()) return OrganizationLoadResult.Empty
            val organizations = items.map { item ->
                val data = item as? Map<*, *> ?: error("organization_object_required")
                val id = data["organizacionId"] as? String
                // Ids must be non-blank strings of 1 to 128 characters. Names, checked next, may
                // have up to 1024.
                check(!id.isNullOrBlank() && id.length <= 128) { "organization_id_required" }
                val name = data["nombreOrganizacion"] as? String
                check(!name.isNullOrBlank() && name.length <= 1024) { "organization_name_required" }
                // rol is consulted only when rolAcceso is absent or null. When both are missing
                // the role is OBSERVADOR, and non-string or unknown values are rejected.
                val role = when (data["rolAcceso"] ?: data["rol"]) {
                    "OWNER", "ADMIN" -> OrganizationRole.OWNER
                    "GESTOR", "EMPLEADO" -> OrganizationRole.GESTOR
                    "OBSERVADOR", "VIEWER", null -> OrganizationRole.OBSERVADOR
                    else -> error("organization_role_invalid")
                }
                // Permissions are validated only when the key exists. Each listed key must equal
                // its expected boolean and extra keys are ignored. For example, a GESTOR needs
                // editarEstructura true and editarContexto false, and a missing listed key
                // compares as null and fails.
                if ("permisos" in data) {
                    val permissions = data["permisos"] as? Map<*, *> ?: error("organization_permissions_required")
                    val expected = mapOf(
                        "ver" to true,
                        "gestionarPuestos" to (role != OrganizationRole.OBSERVADOR),
                        "gestionarVacantes" to (role != OrganizationRole.OBSERVADOR),
                        "gestionarProcesos" to (role != OrganizationRole.OBSERVADOR),
                        "editarEstructura" to (role != OrganizationRole.OBSERVADOR),
                        "editarContexto" to (role == OrganizationRole.OWNER),
                        "editarLogo" to (role == OrganizationRole.OWNER),
                        "gestionarColaboradores" to (role == OrganizationRole.OWNER),
                    )
                    require(expected.all { (key, value) -> permissions[key] == value }) {
                        "organization_permissions_inconsistent"
                    }
                }
                Organization(OrganizationId(id), name, role)
            }
            // Duplicate ids, compared by OrganizationId equality, reject the whole list.
            require(organizations.map { (it.id) }.toSet().size == organizations.size) { "organization_id_duplicate" }
            OrganizationLoadResult.Ready(organizations)
        }.getOrElse { OrganizationLoadResult.BodyUnmapped }
    }

    private fun transport(exception: Exception, connectPhase: Boolean): OrganizationLoadResult.Transport {
        // Order matters: the timeout, DNS, TLS and socket exceptions are all IOExceptions, so they
        // must be matched before the IOException branch.
        val classification = when (exception) {
            is SocketTimeoutException -> if (connectPhase) {
                OrganizationTransportClassification.CONNECT_TIMEOUT
            } else {
                OrganizationTransportClassification.READ_TIMEOUT
            }
            is UnknownHostException -> OrganizationTransportClassification.DNS
            is SSLException -> OrganizationTransportClassification.TLS
            is SocketException -> OrganizationTransportClassification.CONNECTION_RESET
            is IOException -> OrganizationTransportClassification.IO
            else -> OrganizationTransportClassification.OTHER
        }
        // Only the exception's simple class name is kept, not its message.
        return OrganizationLoadResult.Transport(classification, exception::class.java.simpleName)
    }

    private fun observe(bearerBytes: Int, result: OrganizationLoadResult, statusCode: Int?) {
        observer(
            OrganizationRequestEvent(
                bearerUtf8Bytes = bearerBytes,
                diagnosticCode = result.diagnosticCode.value,
                statusCode = statusCode,
                exceptionSimpleName = (result as? OrganizationLoadResult.Transport)?.exceptionSimpleName,
            ),
        )
    }

    companion object {
        const val DEFAULT_API_BASE = "https://api.orgs.example"
        const val ORGANIZATIONS_PATH = "/api/organizaciones/mis-organizaciones"
        /**
         * Both timeouts are 15 seconds. The read timeout bounds each blocking read, not the whole
         * body.
         */
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 15_000
    }
}
