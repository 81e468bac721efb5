/*
 * Checks the JSON wire format in both directions: JsonWire builds request bodies from domain
 * values and parses responses back into them, and each test compares the result with a literal or
 * the original value. Parsers must refuse any object whose key set differs from the contract, and
 * the exception message names the contract that was broken. The profile fixture holds quotes, a
 * newline, backslashes and a null field, so a round trip succeeds only if escaping and null
 * handling agree on both sides.
 */
package ai.nordaza.data

import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.OrganizationalNode
import ai.nordaza.domain.OrganizationalNodeId
import ai.nordaza.domain.OrganizationalNodeType
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.PuestoMaestroEstado
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonWireTest {
    private val profile = OrganizationProfile(
        organizationName = "Acme \"Caribe\"",
        primaryActivity = "Logística\ny reparto",
        shortDescription = "Ruta C:\\nuevo\\tramo",
        generalPurpose = null,
        businessUnitIds = listOf(OrganizationalNodeId("bu-1"), OrganizationalNodeId("bu-2")),
        branchLocationIds = emptyList(),
        approximateSize = "11-50",
        countryOrTerritory = "DO",
    )
    private val node = OrganizationalNode(OrganizationalNodeId("n-1"), OrganizationId("org-1"), OrganizationalNodeType.EQUIPO, "Ventas \"Norte\"")
    private val puesto = PuestoMaestro(PuestoId("p-1"), OrganizationId("org-1"), "Repartidor")
    private val orgId = "5f0e2d4c-1b3a-4e6f-8a9b-0c1d2e3f4a5b"

    /**
     * Requires the block to throw IllegalArgumentException and compares its message exactly; any
     * other exception type fails inside assertThrows.
     */
    private fun refused(message: String, block: () -> Any) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { block() }.message)

    @Test
    fun profileRoundTripsWithEscapedTextAndNulls() {
        val json = JsonWire.profile(profile)

        // The serialized key set must equal the repository's PROFILE_KEYS, so adding or dropping a
        // field in only one of the two places breaks this test.
        assertEquals(HttpOperationsRepository.PROFILE_KEYS, JsonWire.objectKeys(json))
        assertEquals(profile, JsonWire.parseProfile(json))
    }

    @Test
    fun profileWithCountriesRoundTripsAndFallsBackToTheSingleCountry() {
        val conPaises = PerfilOrganizacionConPaises(profile, listOf("DO", "US"))

        assertEquals(conPaises, JsonWire.parseProfileConPaises(JsonWire.profileConPaises(conPaises)))
        // A plain profile body parsed as a with-countries value yields its single
        // countryOrTerritory, here "DO", as the country list.
        assertEquals(PerfilOrganizacionConPaises(profile, listOf("DO")), JsonWire.parseProfileConPaises(JsonWire.profile(profile)))
    }

    @Test
    fun nodeRequestSendsTypeAndNameAndResponseParses() {
        // Only type and name are sent, not the ids, and the inner quotes reach the body escaped as
        // \".
        assertEquals("{\"type\":\"EQUIPO\",\"name\":\"Ventas \\\"Norte\\\"\"}", JsonWire.nodeRequest(node))
        val response = "{\"id\":\"n-1\",\"organizationId\":\"org-1\",\"type\":\"EQUIPO\",\"name\":\"Ventas \\\"Norte\\\"\"}"
        assertEquals(listOf(node), JsonWire.parseNodes("[$response]"))
    }

    @Test
    fun puestoMaestroRequestSendsNameAndResponseParses() {
        assertEquals("{\"nombre\":\"Repartidor\"}", JsonWire.puestoMaestroRequest(puesto))
        val response = "{\"puestoId\":\"p-1\",\"organizacionId\":\"org-1\",\"nombre\":\"Repartidor\",\"estado\":\"BORRADOR\"}"
        // The request carries no estado, but the response does, so the expected value is the
        // fixture copied with BORRADOR.
        assertEquals(puesto.copy(estado = PuestoMaestroEstado.BORRADOR), JsonWire.parsePuestoMaestro(response))
    }

    @Test
    fun responsesMustHaveExactlyTheContractKeys() {
        // parentId is refused as an extra key even though its value is null.
        refused("node_contract_keys") {
            JsonWire.parseNode("{\"id\":\"n-1\",\"organizationId\":\"org-1\",\"type\":\"EQUIPO\",\"name\":\"x\",\"parentId\":null}")
        }
        refused("puesto_master_contract_keys") {
            // A missing estado is refused just like an extra key.
            JsonWire.parsePuestoMaestro("{\"puestoId\":\"p-1\",\"organizacionId\":\"org-1\",\"nombre\":\"x\"}")
        }
        // Cuts the closing brace off a valid profile body and appends a role field, giving exactly
        // one extra key.
        refused("profile_contract_keys") { JsonWire.parseProfile(JsonWire.profile(profile).dropLast(1) + ",\"role\":\"OWNER\"}") }
        refused("inicio_contract_keys") {
            JsonWire.parseInicioOrganizacion("{\"organizacionId\":\"$orgId\",\"nombre\":\"Acme\",\"extra\":1}")
        }
    }

    @Test
    fun inicioBodyAddsActividadObjetivoOnlyWhenGiven() {
        val perfil = PerfilOrganizacionConPaises(profile.copy(organizationName = "Acme", primaryActivity = "Logística"), listOf("DO", "US"))
        val base = "{\"requestId\":\"r-1\",\"organizationName\":\"Acme\",\"generalPurpose\":\"\"," +
            "\"primaryActivity\":\"Logística\",\"countryOrTerritory\":\"DO\",\"countries\":[\"DO\", \"US\"]"

        // Without actividadObjetivo the body ends after countries; the null generalPurpose is sent
        // as an empty string, and countries are joined with ", ".
        assertEquals("$base}", JsonWire.inicioOrganizacion("r-1", perfil, null))
        assertEquals("$base,\"actividadObjetivo\":\"Reparto\"}", JsonWire.inicioOrganizacion("r-1", perfil, "Reparto"))
        // A blank actividadObjetivo is refused rather than sent or left out.
        assertThrows(IllegalArgumentException::class.java) { JsonWire.inicioOrganizacion("r-1", perfil, " ") }
    }

    @Test
    fun inicioResponseNeedsAUuidAndANonBlankName() {
        assertEquals(
            Organization(OrganizationId(orgId), "Acmé"),
            JsonWire.parseInicioOrganizacion("{\"organizacionId\":\"$orgId\",\"nombre\":\"Acm\\u00e9\"}"),
        )
        // A non-UUID organizacionId such as "org-1" is refused; only the exception type is checked
        // here, not its message.
        assertThrows(IllegalArgumentException::class.java) {
            JsonWire.parseInicioOrganizacion("{\"organizacionId\":\"org-1\",\"nombre\":\"Acme\"}")
        }
        refused("inicio_name_blank") { JsonWire.parseInicioOrganizacion("{\"organizacionId\":\"$orgId\",\"nombre\":\" \"}") }
    }
}
