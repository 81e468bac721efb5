/*
 * Exercises the offer helpers. validarDatosOferta returns null for valid data or the first problem
 * as a message. aplicarCorreccionOferta applies a reviewed wording change by a dotted field path.
 * The WhatsApp helpers build the candidate message from an OfertaContrato. The last test runs
 * OfertaContratoController inline against a repository whose every operation moves the remote
 * document to version 3 and answers 409. It checks that bad generate requests get the selection
 * message, and that a conflicting save keeps both the edit and the journal's older base version.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The contract offer: data validation, wording corrections, the WhatsApp message and the controller's refusals. */
class D2OfertaTest {
    private val p = "11111111-1111-1111-1111-111111111111"
    private val a = "22222222-2222-2222-2222-222222222222"
    /**
     * Baseline valid data: two functions, one stage, a start date and a permanence salary; each
     * assertion below changes one part of it.
     */
    private val datos = DatosOferta(
        candidato = CandidatoOferta(nombreCompleto = "Ana Pérez"),
        puesto = PuestoOferta(nombre = "Cajero", objetivo = "Atender la caja", funciones = listOf("Cobrar", "Cuadrar la caja"), jornada = "Lunes a viernes"),
        empleador = EmpleadorOferta(razonSocial = "Tienda Sol"),
        etapas = listOf(EtapaOferta("3", "Aprender el sistema", "900")),
        fechaInicio = "2030-04-01",
        remuneracion = RemuneracionOferta(salarioPermanencia = "1000"),
    )
    /**
     * Version 2, with a candidate link that has no token parameter and a phone in international
     * form with a leading plus.
     */
    private val documento = OfertaContrato(
        p, a, 2, datos, "HNL", "MENSUAL", null,
        enlaceCandidato = "https://app.ofertas.example/candidatos/index.html?oferta=x", telefonoWhatsApp = "+50499998888",
    )

    @Test
    fun offerDataIsCheckedStageByStageAndDateByDate() {
        assertNull(validarDatosOferta(datos))
        // Four stages exceed the allowed one to three.
        assertEquals("Selecciona entre una y tres etapas.", validarDatosOferta(datos.copy(etapas = List(4) { EtapaOferta("1", "h", "1") })))
        // A stage of 121 months is refused as an invalid duration.
        assertEquals("Indica una duración válida en meses para cada etapa.", validarDatosOferta(datos.copy(etapas = listOf(EtapaOferta("121", "h", "1")))))
        // Listing COMISIONES among the pay components makes a description of the commissions
        // required.
        assertEquals("Describe las comisiones.", validarDatosOferta(datos.copy(remuneracion = datos.remuneracion.copy(componentes = listOf("BASE", "COMISIONES")))))
        // Adding transport with default values makes a monthly transport budget required.
        assertEquals("Indica el presupuesto mensual de transporte.", validarDatosOferta(datos.copy(transporte = TransporteOferta())))
        // An end date one day before the start is refused; every other field stays valid, so this
        // is the only message.
        assertEquals("La fecha final no puede ser anterior a la de inicio.", validarDatosOferta(datos.copy(fechaFin = "2030-03-31")))
    }

    @Test
    fun aCorrectionAppliesOnlyWhileTheFieldStillHoldsTheReviewedText() {
        // Index 1 in the path is zero-based, so it targets the second function, whose text still
        // matches the reviewed original.
        val corregida = aplicarCorreccionOferta(datos, CorreccionOferta("puesto.funciones.1", "Cuadrar la caja", "Cuadrar la caja al cierre"))
        assertEquals(listOf("Cobrar", "Cuadrar la caja al cierre"), corregida?.puesto?.funciones)
        // The same path form reaches a stage's hito by its index.
        assertEquals("Aprender el sistema de ventas", aplicarCorreccionOferta(datos, CorreccionOferta("etapas.0.hito", "Aprender el sistema", "Aprender el sistema de ventas"))?.etapas?.single()?.hito)
        // The field holds different text from the reviewed original, so the correction returns
        // null and nothing changes.
        assertNull(aplicarCorreccionOferta(datos, CorreccionOferta("puesto.jornada", "Turno libre", "Turno rotativo")))
        // Index 5 lies past the two functions, which also yields null rather than an exception.
        assertNull(aplicarCorreccionOferta(datos, CorreccionOferta("puesto.funciones.5", "x", "y")))
    }

    @Test
    fun theWhatsAppMessageNeedsAPrivateLinkWithoutToken() {
        val enlace = enlaceWhatsAppOferta(documento)
        // The number follows wa.me without its plus, and the message is form-encoded in the query
        // with spaces as plus signs; the assertion message is the whole link, so a failure prints
        // it.
        assertTrue(enlace, enlace.startsWith("https://wa.me/50499998888?text=Ana+P%C3%A9rez%2C+hemos+preparado"))
        assertThrows(IllegalArgumentException::class.java) {
            // A candidate link carrying a token parameter makes building the message throw.
            mensajeWhatsAppOferta(documento.copy(enlaceCandidato = "https://app.ofertas.example/candidatos/x?token=abc"))
        }
    }

    @Test
    fun generatingNeedsTypesAndResponsibilityAndASaveConflictIsOffered() {
        var remoto = documento
        val repository = object : ProcesosRepositoryD2() {
            override fun ofertaContrato(procesoId: String, aplicacionId: String) = remoto
            override fun operacionOfertaContrato(solicitud: SolicitudOferta): OfertaContrato {
                // Each operation first moves the remote document to version 3, as another
                // session's save would, and then refuses with the offer conflict code.
                remoto = documento.copy(version = 3)
                throw CapturaHttpException(409, """{"code":"offer_version_conflict"}""")
            }
        }
        val journal = object : OfertaContratoJournal {
            var guardada: RecuperacionOferta? = null
            override fun guardar(value: RecuperacionOferta) { guardada = value }
            override fun leer(proceso: String, aplicacion: String) = guardada
            override fun limpiar(proceso: String, aplicacion: String) { guardada = null }
        }
        val controller = OfertaContratoController(repository, journal, Executor { it.run() }, { true }, {}, {})
        controller.abrir(p, a)
        // Repeated document types are refused even with responsibility confirmed.
        controller.generar(listOf("OFERTA", "OFERTA"), true)
        assertEquals("Selecciona los documentos y confirma que revisaste su contenido.", controller.state!!.error)
        // A valid type list without the responsibility confirmation gets the same message.
        controller.generar(listOf("OFERTA"), false)
        assertEquals("Selecciona los documentos y confirma que revisaste su contenido.", controller.state!!.error)
        // Edits the end date in the loaded draft, which is still based on version 2.
        val editado = controller.state!!.borrador!!.let { it.copy(datos = it.datos.copy(fechaFin = "2031-04-01")) }
        controller.editar(editado)
        controller.guardar()
        val estado = controller.state!!
        assertEquals("El documento cambió en otra sesión. Conservamos tus cambios para que elijas qué versión continuar.", estado.error)
        // The conflict exposes the remote version 3 read after the refusal, while the draft keeps
        // the user's end date.
        assertEquals(3L, estado.conflicto?.version)
        assertEquals("2031-04-01", estado.borrador?.datos?.fechaFin)
        // The recovery copy stays on base version 2 with no pending operation, so nothing is
        // resent by itself.
        assertEquals(2L, journal.guardada?.version)
        assertNull(journal.guardada?.pendiente)
    }
}
