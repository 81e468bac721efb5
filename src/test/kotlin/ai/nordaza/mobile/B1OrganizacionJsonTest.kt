/*
 * Feeds hand-built JSON objects to the OrganizacionJson readers and checks both the values they
 * return and the inputs they refuse. Each test parses one valid payload, compares it with an
 * expected value, then changes a single field or entry and expects an exception. The fixed ids are
 * reused across tests: raiz is written in upper case so the expectations can show ids coming back
 * lower-cased, and hijo also serves as a foreign organization id and as a collaborator id.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the organization page accepts from /contexto, /estructura, /colaboradores and as an invitation link. */
@RunWith(RobolectricTestRunner::class)
class B1OrganizacionJsonTest {
    private val org = "5b8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"
    /**
     * Same shape as org but in upper case; every expectation that uses it calls lowercase(), so
     * the readers are expected to normalize ids.
     */
    private val raiz = "6B8C6C5E-5D43-4F0E-9D1C-1A2B3C4D5E6F"
    private val hijo = "7b8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"

    /**
     * Builds a /contexto payload in which editarContexto also sets editarLogo and
     * gestionarColaboradores. With false the set counts as matching GESTOR; with true GESTOR must
     * be refused.
     */
    private fun contexto(rol: String, editarContexto: Boolean) = JSONObject(
        """{"version": 3, "rolAcceso": "$rol", "countries": ["Honduras", "Panamá"], "actividadObjetivo": null,
        "primaryActivity": "Vendemos  pan", "generalPurpose": "vendemos pan", "organizationName": "Acme",
        "permisos": {"ver": true, "gestionarPuestos": true, "gestionarVacantes": true, "gestionarProcesos": true,
        "editarEstructura": true, "editarContexto": $editarContexto, "editarLogo": $editarContexto,
        "gestionarColaboradores": $editarContexto}}"""
    )

    /**
     * Returns a JSON fragment rather than an object so it can be spliced into a nodos array. A
     * null parent is written as a bare JSON null, not as a quoted string, which marks a root node.
     */
    private fun nodo(id: String, parent: String?) =
        """{"organizationId": "$org", "id": "$id", "parentId": ${parent?.let { "\"$it\"" }}, "type": "EQUIPO",
        "version": 1, "name": "N", "ubicacionHeredada": false, "ubicacionGestionada": true}"""

    @Test
    fun contextPermissionsMustMatchTheRole() {
        val leido = OrganizacionJson.contexto(contexto("GESTOR", false))
        // The expected value takes primaryActivity with its double space kept verbatim, not
        // generalPurpose, and ignores the null actividadObjetivo.
        assertEquals(DatosContextoOrganizacion(3, "Acme", "Vendemos  pan", listOf("Honduras", "Panamá"), OrganizationRole.GESTOR), leido)
        assertThrows(IllegalArgumentException::class.java) { OrganizacionJson.contexto(contexto("GESTOR", true)) }
        // Removing ver is accepted as any exception type, not only IllegalArgumentException.
        val sinVer = contexto("OWNER", true).apply { getJSONObject("permisos").remove("ver") }
        assertThrows(Exception::class.java) { OrganizacionJson.contexto(sinVer) }
    }

    @Test
    fun structureNodesNeedTheirParentsAndThisOrganization() {
        // A root with a null parent followed by a child that points to it; parents are listed
        // before their children.
        val estructura = OrganizacionJson.estructura(JSONObject("""{"version": 2, "nodos": [${nodo(raiz, null)}, ${nodo(hijo, raiz)}]}"""), org)
        assertEquals(listOf(raiz.lowercase(), hijo), estructura.nodos.map { it.id })
        assertEquals(raiz.lowercase(), estructura.nodos[1].parentId)
        assertTrue(estructura.nodos.all { it.ubicacionGestionada && it.tipo == "EQUIPO" })
        // The child alone is refused because its parentId names a node that is not in the list.
        assertThrows(IllegalArgumentException::class.java) {
            OrganizacionJson.estructura(JSONObject("""{"version": 2, "nodos": [${nodo(hijo, raiz)}]}"""), org)
        }
        // The same valid root is refused when the caller expects a different organization id than
        // the one the node carries.
        assertThrows(IllegalArgumentException::class.java) {
            OrganizacionJson.estructura(JSONObject("""{"version": 2, "nodos": [${nodo(raiz, null)}]}"""), hijo)
        }
    }

    @Test
    fun collaboratorsAndInvitationsCarryOnlyDelegableRoles() {
        // One collaborator whose role varies and one pending invitation with a fixed role; the
        // owner's email is null.
        fun json(rol: String) = JSONObject(
            """{"version": 4, "propietario": {"nombre": "Ana", "email": null},
            "colaboradores": [{"colaboradorId": "$hijo", "nombre": "Luis", "email": "luis@acme.hn", "rol": "$rol", "estado": "ACTIVO"}],
            "invitaciones": [{"invitacionId": "$raiz", "email": "eva@acme.hn", "rol": "OBSERVADOR", "estado": "PENDING",
            "expiraAt": "2030-01-01T00:00:00Z", "envioCorreo": "ENVIADO"}]}"""
        )
        val leidos = OrganizacionJson.colaboradores(json("GESTOR"))
        // The owner's null email is expected as an empty string, and the invitation id comes back
        // lower-cased.
        assertEquals(ColaboradoresOrganizacion(4, "Ana", "", listOf(ColaboradorOrganizacion(hijo, "Luis", "luis@acme.hn", "GESTOR", "ACTIVO")),
            listOf(InvitacionOrganizacion(raiz.lowercase(), "eva@acme.hn", "OBSERVADOR", "PENDING", "2030-01-01T00:00:00Z", "ENVIADO"))), leidos)
        // OWNER cannot be held by a collaborator, so the whole payload is refused.
        assertThrows(IllegalArgumentException::class.java) { OrganizacionJson.colaboradores(json("OWNER")) }
    }

    @Test
    fun invitationLinksMustHaveTheExpectedOriginAndQuery() {
        val base = "https://hiring.example/contratantes/index.html"
        // The token mixes letters, digits, underscore and hyphen, and a valid link is returned
        // unchanged.
        val bueno = "$base?vista=invitacion&invitacion=Ab_9-z"
        assertEquals(bueno, OrganizacionJson.enlaceInvitacion(bueno))
        // Each link changes one thing: plain http, an extra parameter, a repeated invitacion, an
        // empty token, or a percent-encoded slash in the token. The link is used as the assertion
        // message, so a failure names it.
        listOf(
            "http://hiring.example/contratantes/index.html?vista=invitacion&invitacion=Ab",
            "$base?vista=invitacion&invitacion=Ab&otra=1",
            "$base?vista=invitacion&invitacion=Ab&invitacion=Cd",
            "$base?vista=invitacion&invitacion=",
            "$base?vista=invitacion&invitacion=a%2Fb",
        ).forEach { enlace -> assertThrows(enlace, IllegalArgumentException::class.java) { OrganizacionJson.enlaceInvitacion(enlace) } }
    }
}
