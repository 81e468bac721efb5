/*
 * Tests PuestoMaestroCoordinator through two constructors: one takes an OperationsRepository,
 * built here as a dynamic proxy over the guardados list, and a PuestoCreationAttempts store that
 * records every write in intentos; the other takes a loader and a creator lambda that return
 * DomainResult. Flags on the test instance switch the proxy between failing saves and hiding
 * created positions from the reload. The tests check the resulting screen, notice, busy flag,
 * login flag and error cause.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mis Puestos: creating a master position, editing one, and how failures reach the state. */
class C1PuestoMaestroTest {
    private val org = OrganizationId("org-1")
    private val guardados = mutableListOf<PuestoMaestro>()
    private var fallaAlGuardar = false
    private var ocultarCreado = false
    private val intentos = mutableListOf<PuestoCreationAttempt?>()

    /**
     * The proxy answers only the two methods these tests use; any other call fails the test and
     * names the method.
     */
    private val repositorio = Proxy.newProxyInstance(
        OperationsRepository::class.java.classLoader,
        arrayOf(OperationsRepository::class.java),
        InvocationHandler { _, metodo, args ->
            when {
                // The organization id is a value class, so the JVM name of this method is mangled.
                metodo.name.startsWith("puestosMaestros") -> if (ocultarCreado) emptyList() else guardados.toList()
                metodo.name == "savePuestoMaestro" -> {
                    // The thrown message, red caida, is what the coordinator reports as
                    // errorCause.
                    if (fallaAlGuardar) throw IllegalStateException("red caida")
                    (args[0] as PuestoMaestro).also { guardados += it }
                }
                else -> error("no usado: ${metodo.name}")
            }
        },
    ) as OperationsRepository

    /**
     * read returns null, so no earlier attempt is stored; write appends every value, null
     * included, so the tests can see when an attempt is cleared.
     */
    private fun coordinador() = PuestoMaestroCoordinator(
        org, "Nordaza", repositorio,
        PuestoCreationAttempts(read = { null }, write = { intentos += it }),
    )

    @Test
    fun creationTrimsTheNameRejectsBlanksAndReusesTheIdAfterAFailure() {
        val coordinador = coordinador()
        // After trimming, a blank name is refused with its own cause and nothing is saved.
        assertEquals("puesto_master_name_blank", coordinador.create("   ").errorCause)
        assertTrue(guardados.isEmpty())

        fallaAlGuardar = true
        // The failing attempt records an id; the successful create with the same name saves a
        // position under that id.
        val fallido = coordinador.create(" Analista ")
        assertEquals("red caida", fallido.errorCause)
        fallaAlGuardar = false
        val creado = coordinador.create("Analista")

        assertEquals(PuestoMaestroScreen.DETAIL, creado.screen)
        assertEquals("Puesto guardado", creado.notice)
        assertEquals("Analista", creado.selected?.nombre)
        assertFalse(creado.busy)
        // The failed attempt and the retry carry the same id; completion clears the attempt.
        assertEquals(listOf(intentos.first()?.id), guardados.map { it.puestoId.value })
        assertNull(intentos.last())
    }

    @Test
    fun aCreatedPositionMissingFromTheReloadIsAnError() {
        // The save succeeds but the reload leaves the position out, so the state reports
        // puesto_master_refresh_missing and stays on the list.
        ocultarCreado = true
        val estado = coordinador().create("Analista")
        assertEquals("puesto_master_refresh_missing", estado.errorCause)
        assertEquals(PuestoMaestroScreen.LIST, estado.screen)
        // The attempt is kept, so a retry reuses the same id.
        assertTrue(intentos.last() != null)
    }

    @Test
    fun savingTheUnchangedNameOfTheOpenPositionEndsTheBusyState() {
        val existente = PuestoMaestro(PuestoId("p1"), org, "Analista")
        var creaciones = 0
        // Constructor with a loader and a creator; the creator counts its calls and would refuse
        // if called.
        val coordinador = PuestoMaestroCoordinator(
            "Nordaza",
            { DomainResult.Success(listOf(existente)) },
            { creaciones++; DomainResult.Rejected("no") },
        )
        coordinador.load()
        coordinador.select(existente)
        // loading() sets busy before create runs.
        assertTrue(coordinador.loading().busy)
        // The trimmed name equals the open position's name, so create calls nothing and clears
        // busy.
        val estado = coordinador.create(" Analista ")
        assertFalse(estado.busy)
        assertEquals(0, creaciones)
        assertEquals(PuestoMaestroScreen.DETAIL, estado.screen)
    }

    @Test
    fun editOpensOnlyTheExpandedPositionAndToggleCollapsesIt() {
        val a = PuestoMaestro(PuestoId("a"), org, "A")
        val b = PuestoMaestro(PuestoId("b"), org, "B")
        val coordinador = PuestoMaestroCoordinator("Nordaza", { DomainResult.Success(listOf(a, b)) }, { error("no") })
        coordinador.load()
        // With nothing expanded, editar stays on the list.
        assertEquals(PuestoMaestroScreen.LIST, coordinador.editar().screen)
        coordinador.desplegar(a)
        // Expanding b replaces a as the expanded position.
        assertEquals(PuestoId("b"), coordinador.desplegar(b).desplegado)
        val abierto = coordinador.editar()
        assertEquals(PuestoMaestroScreen.DETAIL, abierto.screen)
        assertEquals(b, abierto.selected)
        // Expanding b again collapses it.
        assertNull(coordinador.desplegar(b).desplegado)
    }

    @Test
    fun anExpiredSessionAsksForLoginAndOtherFailuresDoNot() {
        var causa = "h03_session_required"
        // The loader reads causa when it throws, so changing the variable changes the next
        // failure.
        val coordinador = PuestoMaestroCoordinator("Nordaza", { throw IllegalStateException(causa) }, { error("no") })
        assertTrue(coordinador.load().loginRequired)
        causa = "http_status_500"
        // retry loads again; the new cause http_status_500 does not ask for login, and
        // PuestoMaestroCopy.error puts the cause in parentheses in its message.
        val estado = coordinador.retry()
        assertFalse(estado.loginRequired)
        assertEquals("No se pudo completar la operación (http_status_500).", PuestoMaestroCopy.error(estado.errorCause!!))
    }
}
