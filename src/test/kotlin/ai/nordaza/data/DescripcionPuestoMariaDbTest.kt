/*
 * Runs DescripcionPuestoBackendFacade against JdbcDescripcionPuestoRepository on a live database.
 * Before each test a fresh connection loads the schema script and inserts one puesto for a random
 * organization. The tests then save drafts and read them back both as latest and by revision
 * number. They pin down round-trip fidelity, revision numbering, rejection without storage, and
 * refusal of the repository operations outside its scope.
 */
package ai.nordaza.data

import ai.nordaza.application.BackendCondicionesDraft
import ai.nordaza.application.BackendDescripcionDraft
import ai.nordaza.application.BackendDescripcionView
import ai.nordaza.application.BackendFuncionDraft
import ai.nordaza.application.BackendJornadaDraft
import ai.nordaza.application.BackendLicenciaDraft
import ai.nordaza.application.BackendObjetivoDraft
import ai.nordaza.application.BackendRangoEdadDraft
import ai.nordaza.application.BackendSalarioDraft
import ai.nordaza.application.BackendVehiculoDraft
import ai.nordaza.application.BackendViajeDraft
import ai.nordaza.application.BackendVisaDraft
import ai.nordaza.application.DescripcionPuestoBackendFacade
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import java.math.BigDecimal
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

/**
 * The facade over JdbcDescripcionPuestoRepository on a real MariaDB. The connection comes from
 * NORDAZA_TEST_JDBC_URL, NORDAZA_TEST_JDBC_USER and NORDAZA_TEST_JDBC_PASSWORD (.ci/run sets them);
 * without them every test fails. Each test reloads the schema, which empties the tables.
 */
class DescripcionPuestoMariaDbTest {
    /**
     * Random ids for each test; fresh random ids in the rejection test stand for a puesto or
     * organization that does not exist.
     */
    private val org = UUID.randomUUID().toString()
    private val puesto = UUID.randomUUID().toString()
    private lateinit var connection: Connection
    private lateinit var repository: JdbcDescripcionPuestoRepository
    private lateinit var facade: DescripcionPuestoBackendFacade

    /**
     * checkNotNull throws IllegalStateException with this message, so setup fails before any
     * database work.
     */
    private fun setting(name: String) =
        checkNotNull(System.getenv(name)) { "$name is not set: the MariaDB tests need it (see README, .ci/run sets it)" }

    @Before
    fun openDatabase() {
        connection = DriverManager.getConnection(
            setting("NORDAZA_TEST_JDBC_URL"),
            setting("NORDAZA_TEST_JDBC_USER"),
            setting("NORDAZA_TEST_JDBC_PASSWORD"),
        )
        val schema = checkNotNull(javaClass.getResource("/db/descripcion_puesto.sql")).readText()
        // Comment lines are dropped and every semicolon ends a statement, so the script must keep
        // semicolons out of literals and bodies; empty pieces between semicolons are skipped.
        connection.createStatement().use { statement ->
            schema.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
                .split(";").map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { statement.execute(it) }
        }
        // This row is the puesto master the facade looks up; both ids go in through UUID_TO_BIN.
        connection.prepareStatement(
            "INSERT INTO puestos(puesto_id,organizacion_id,title) VALUES(UUID_TO_BIN(?),UUID_TO_BIN(?),?)",
        ).use {
            it.setString(1, puesto)
            it.setString(2, org)
            it.setString(3, "Repartidor")
            it.executeUpdate()
        }
        // The repository works on the test's single connection.
        repository = JdbcDescripcionPuestoRepository(connection)
        facade = DescripcionPuestoBackendFacade(repository)
    }

    @After
    fun closeDatabase() {
        // Setup can fail before the connection is assigned, so the check avoids touching an
        // uninitialized lateinit property.
        if (::connection.isInitialized) connection.close()
    }

    /**
     * Every field is set, with functions out of order, days given unordered and padded texts, so
     * the read-back covers ordering, sets and trimming.
     */
    private fun fullDraft() = BackendDescripcionDraft(
        accountability = 4,
        objetivo = BackendObjetivoDraft(" Entregar pedidos a tiempo ", 3),
        funciones = listOf(
            BackendFuncionDraft("Cobrar", 2, listOf("efectivo", "tarjeta"), 1),
            BackendFuncionDraft("Repartir", 1, listOf("moto", "zona norte", "lluvia"), 4),
        ),
        nivelAcademico = "TECNICO_MEDIO",
        formacionesAceptables = " Logística ",
        competencias = listOf("LIDERAZGO", "COMUNICACION"),
        jornada = listOf(
            BackendJornadaDraft(setOf("VIERNES", "LUNES", "MIERCOLES"), 480, 1020),
            BackendJornadaDraft(setOf("SABADO"), 540, 780),
        ),
        // Two decimals, as the DECIMAL(15, 2) columns give them back.
        salario = BackendSalarioDraft(BigDecimal("25000.00"), BigDecimal("32000.50"), "DOP", "QUINCENAL"),
        condiciones = BackendCondicionesDraft(
            compensaciones = setOf("VARIABLE", "FIJO"),
            viajes = BackendViajeDraft("DESEABLE", "AMBOS", "dos veces al mes"),
            visa = BackendVisaDraft("INDISPENSABLE", listOf("US", "ES", "CA")),
            licencia = BackendLicenciaDraft("INDISPENSABLE", "Categoría 2"),
            vehiculo = BackendVehiculoDraft("DESEABLE", "OTRO", "Bicicleta"),
            modalidad = "PRESENCIAL",
            otrasCondiciones = "Uniforme",
            observaciones = "Zona norte",
            rangoEdad = BackendRangoEdadDraft(21, 45),
        ),
    )

    /**
     * Only nulls and empty lists; it still saves, as the second revision in the numbering test.
     */
    private fun minimalDraft() =
        BackendDescripcionDraft(null, null, emptyList(), null, null, emptyList(), emptyList(), null, null)

    // Function ids are not kept: the repository stores each function under a new id.
    private fun BackendDescripcionView.withoutFunctionIds() = copy(funciones = funciones.map { it.copy(id = "") })

    @Test
    fun draftIsSavedAndReadBackWhole() {
        val saved = facade.save(org, puesto, fullDraft())
        assertNull(saved.cause)
        val view = requireNotNull(saved.value)
        assertEquals(1, view.revision)
        // Functions come back in orden order, so Repartir is first.
        assertEquals(listOf("Repartir", "Cobrar"), view.funciones.map { it.descripcion })

        val latest = requireNotNull(facade.latest(org, puesto).value)
        assertEquals(view.withoutFunctionIds(), latest.withoutFunctionIds())
        // Two reads of the same stored revision agree even on function ids.
        assertEquals(latest, facade.revision(org, puesto, 1).value)
        assertEquals(listOf("moto", "zona norte", "lluvia"), latest.funciones[0].contextos)
        assertEquals(setOf("LUNES", "MIERCOLES", "VIERNES"), latest.jornada[0].dias)
        assertEquals(setOf("FIJO", "VARIABLE"), latest.condiciones?.compensaciones)
        // Country order is kept, while day and compensation sets compare without order.
        assertEquals(listOf("US", "ES", "CA"), latest.condiciones?.visa?.paises)
        assertEquals(21, latest.condiciones?.rangoEdad?.minima)
        assertEquals(BigDecimal("32000.50"), latest.salario?.maximo)
        assertEquals("Entregar pedidos a tiempo", latest.objetivo?.texto)
        assertEquals(3, latest.objetivo?.nivelRequerido)
    }

    @Test
    fun revisionsAreNumberedFromOneAndEachStaysReadable() {
        assertEquals("description_not_found", facade.latest(org, puesto).cause)
        val first = requireNotNull(facade.save(org, puesto, fullDraft()).value)
        val second = requireNotNull(facade.save(org, puesto, minimalDraft()).value)

        assertEquals(2, second.revision)
        assertEquals(second, facade.latest(org, puesto).value)
        assertEquals(second, facade.revision(org, puesto, 2).value)
        assertEquals(first.withoutFunctionIds(), facade.revision(org, puesto, 1).value?.withoutFunctionIds())
        // The ids in the view that save returned differ from the stored ones.
        assertNotEquals(first.funciones[0].id, facade.revision(org, puesto, 1).value?.funciones?.get(0)?.id)
    }

    @Test
    fun missingRevisionIsRejected() {
        facade.save(org, puesto, fullDraft())
        assertEquals("description_revision_not_found", facade.revision(org, puesto, 2).cause)
        assertNull(facade.revision(org, puesto, 2).value)
    }

    @Test
    fun rejectedDraftsStoreNothing() {
        // An end minute equal to the start minute is refused.
        val invalid = fullDraft().copy(jornada = listOf(BackendJornadaDraft(setOf("LUNES"), 600, 600)))
        assertEquals("schedule_end_not_after_start", facade.save(org, puesto, invalid).cause)
        assertEquals("puesto_master_not_found", facade.save(org, UUID.randomUUID().toString(), fullDraft()).cause)
        assertEquals("cross_organization", facade.save(UUID.randomUUID().toString(), puesto, fullDraft()).cause)
        // None of the three refused saves stored a description.
        assertEquals("description_not_found", facade.latest(org, puesto).cause)
    }

    @Test
    fun callsOutsideTheRepositoryScopeAreRefused() {
        // Each call is wrapped in a lambda so that it runs inside assertThrows.
        val calls = listOf<() -> Any?>(
            { repository.organization(OrganizationId(org)) },
            { repository.puestosMaestros(OrganizationId(org)) },
            { repository.savePuestoMaestro(PuestoMaestro(PuestoId(puesto), OrganizationId(org), "Otro")) },
            { repository.puesto(PuestoId(puesto)) },
            { repository.currentContext() },
        )
        // All five must throw UnsupportedOperationException carrying operation_out_of_scope.
        calls.forEach { call ->
            assertEquals("operation_out_of_scope", assertThrows(UnsupportedOperationException::class.java) { call() }.message)
        }
    }
}
