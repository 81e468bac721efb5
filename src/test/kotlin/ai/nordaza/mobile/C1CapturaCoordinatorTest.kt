/*
 * Drives one CapturaPuestoCoordinator, loaded with a saved draft at revision 3, through save,
 * conflict, assistant, spelling-review and confirmation sequences, and checks its state, notices
 * and errors after each step. Each reply method is handed the request object or validity token the
 * coordinator issued earlier, and the tests show that replies are dropped once their base revision
 * or text fingerprint no longer matches the draft. The guardar helper plays the server for a
 * successful save, so later steps work on a draft one revision higher. JUnit builds a new test
 * instance per test, so each test starts from a fresh coordinator.
 */
package ai.nordaza.mobile

import ai.nordaza.application.ReglasCapturaPuesto
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.EtapaConversacionCaptura
import ai.nordaza.domain.FormularioPreguntasCaptura
import ai.nordaza.domain.PropuestaTextoCaptura
import ai.nordaza.domain.PropuestasCaptura
import ai.nordaza.domain.ResultadoConversacionCaptura
import ai.nordaza.domain.TipoResultadoConversacionCaptura
import android.app.Application
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The capture screen state: saving, conflicts, assistant replies, spelling review, confirmation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class C1CapturaCoordinatorTest {
    /**
     * Revision 3 is the base the first replies refer to; after one guardar the draft is at 4,
     * which later replies use as revisionBase.
     */
    private val base = CapturaPuesto(
        puestoId = "p1", organizacionId = "o1", revision = 3, nombre = "Analista", versionCaptura = 9,
        contexto = ContextoCaptura(nombreOrganizacion = "Nordaza"), relato = "Necesito un analista de ventas",
    )
    /**
     * The null in the second slot of CapturaGuardada is the confirmed revision, the slot the
     * confirmation test fills with a revision number; null means nothing has been confirmed yet.
     */
    private val coordinador = CapturaPuestoCoordinator().apply { cargada(CapturaGuardada(base, null, true)) }

    /** Saves what is pending and answers as the server would, one revision later. */
    private fun guardar(): CapturaPuesto {
        // requireNotNull fails the test if the coordinator reports nothing pending; the request's
        // data is the snapshot that is being saved.
        val solicitud = requireNotNull(coordinador.iniciarGuardado())
        // Mimics the server raising the revision by one, for example from 3 to 4 on the first
        // save.
        val guardado = solicitud.data.copy(revision = solicitud.data.revision + 1)
        coordinador.guardada(solicitud, CapturaGuardada(guardado, null, true))
        return guardado
    }

    @Test
    fun savesAreRetriedWithTheSameRequestUntilTheServerRefusesThem() {
        // A freshly loaded draft has no pending changes, so no save request is issued.
        assertNull(coordinador.iniciarGuardado())
        // Editing under a field key records that key in camposEditadosManualmente, as the next
        // line checks.
        coordinador.editar("OBJETIVO") { it.copy(objetivo = "Vender") }
        assertTrue("OBJETIVO" in coordinador.state.data!!.camposEditadosManualmente)
        val primera = requireNotNull(coordinador.iniciarGuardado())
        // While a save is in flight a second call returns null, so at most one request is
        // outstanding.
        assertNull(coordinador.iniciarGuardado())
        // An IOException keeps the request: the next call returns an equal request, so the retry
        // resends the same body and id.
        coordinador.fallida(IOException("sin red"))
        assertEquals("No se pudo completar la operación. Conservamos tus cambios aquí; vuelve a intentarlo.", coordinador.state.error)
        assertEquals(primera, coordinador.iniciarGuardado())
        // A 400 refusal discards the request; the next one carries a new requestId.
        coordinador.fallida(CapturaHttpException(400, "{}"))
        assertNotEquals(primera.requestId, coordinador.iniciarGuardado()?.requestId)
    }

    @Test
    fun anEditDuringASaveKeepsTheLocalTextAndStaysPending() {
        coordinador.editar("OBJETIVO") { it.copy(objetivo = "Vender") }
        val solicitud = requireNotNull(coordinador.iniciarGuardado())
        // This edit lands between the request and the server's reply.
        coordinador.editar("OBJETIVO") { it.copy(objetivo = "Vender más") }
        // The reply acknowledges revision 4 for the earlier text "Vender".
        coordinador.guardada(solicitud, CapturaGuardada(solicitud.data.copy(revision = 4), null, true))
        // The revision is taken from the reply while the newer local text "Vender más" is kept and
        // the draft stays pending, so it is saved again.
        assertEquals(4L, coordinador.state.data!!.revision)
        assertEquals("Vender más", coordinador.state.data!!.objetivo)
        assertTrue(coordinador.state.cambiosPendientes)
    }

    @Test
    fun aConflictBlocksSavingUntilTheCurrentContextIsAdopted() {
        // No current context has been supplied yet, so adopting keeps the loaded organization
        // name.
        coordinador.adoptarContextoActual()
        assertEquals("Nordaza", coordinador.state.data!!.contexto.nombreOrganizacion)
        coordinador.editar("OBJETIVO") { it.copy(objetivo = "Vender") }
        coordinador.iniciarGuardado()
        // A 409 whose body cause is organization_context_conflict sets both the general and the
        // context conflict flags.
        coordinador.fallida(CapturaHttpException(409, """{"cause":"organization_context_conflict"}"""))
        assertTrue(coordinador.state.conflicto && coordinador.state.conflictoContexto)
        assertEquals("La información cambió en otro lugar. Revisa la versión guardada antes de continuar.", coordinador.state.error)
        // Saving stays blocked while the conflict is open.
        assertNull(coordinador.iniciarGuardado())

        // A newer context is supplied and then adopted: the conflict clears, the new name is taken
        // and NOMBRE_ORGANIZACION counts as manually edited.
        coordinador.actualizarContextoActual(ContextoCaptura(nombreOrganizacion = "Nordaza S.A."))
        coordinador.adoptarContextoActual()
        val estado = coordinador.state
        assertFalse(estado.conflicto)
        assertEquals("Nordaza S.A.", estado.data!!.contexto.nombreOrganizacion)
        assertTrue("NOMBRE_ORGANIZACION" in estado.data!!.camposEditadosManualmente)
        assertEquals("Usaremos el contexto actual de la organización. Conservamos tu descripción y los demás cambios.", estado.aviso)
        assertNotNull(coordinador.iniciarGuardado())
    }

    @Test
    fun assistantProposalsAreAppliedOnlyWhileTheDraftIsUnchanged() {
        // A narrative change that has not been saved yet keeps the assistant from starting; it
        // starts only after guardar.
        coordinador.relato("Necesito un analista que venda")
        assertNull(coordinador.comenzarAsistente())
        guardar()
        val propuesta = PropuestaTextoCaptura("a1", CampoTextoCaptura.OBJETIVO, "Aumentar las ventas", "analista")
        val solicitud = requireNotNull(coordinador.comenzarAsistente())
        // The reply is based on revision 4, the revision the draft has after the first guardar, so
        // it is accepted.
        coordinador.recibirAsistente(solicitud, PropuestasCaptura("p1", "o1", 4, solicitud.relato, listOf(propuesta)))
        assertEquals("Revisa las propuestas antes de incorporarlas a tu ficha.", coordinador.state.aviso)
        coordinador.aplicarPropuestas()
        assertEquals("Aumentar las ventas", coordinador.state.data!!.objetivo)
        assertEquals("Textos incorporados. Elige los niveles con las opciones de la guía.", coordinador.state.aviso)

        guardar()
        val tardia = requireNotNull(coordinador.comenzarAsistente())
        // Editing after the request but before the reply makes the reply stale, even though its
        // revision 5 matches the saved draft.
        coordinador.editar(null) { it.copy(nombre = "Analista senior") }
        coordinador.recibirAsistente(tardia, PropuestasCaptura("p1", "o1", 5, tardia.relato, listOf(propuesta)))
        assertNull(coordinador.state.propuestas)
        assertEquals("La ficha cambió mientras se preparaba la respuesta. Conservamos tus cambios; puedes pedir otra propuesta.", coordinador.state.aviso)

        val vigente = guardar()
        val otraRevision = requireNotNull(coordinador.comenzarAsistente())
        // A reply based on revision 1, older than the draft, is stored but applying it changes
        // nothing; the draft still equals the last saved value.
        coordinador.recibirAsistente(otraRevision, PropuestasCaptura("p1", "o1", 1, otraRevision.relato, listOf(propuesta)))
        coordinador.aplicarPropuestas()
        assertEquals("La ficha cambió. Solicita una propuesta actualizada.", coordinador.state.aviso)
        assertEquals(vigente, coordinador.state.data)

        val preguntas = requireNotNull(coordinador.vigencia())
        // vigencia() captured a token for the current draft; a question form built for the
        // previous revision is refused.
        coordinador.preguntas(FormularioPreguntasCaptura("p1", vigente.revision - 1, "v1", emptyList()), preguntas)
        assertNull(coordinador.state.preguntas)
        assertEquals("La ficha cambió. Genera de nuevo sus preguntas para ver la versión actual.", coordinador.state.aviso)
    }

    @Test
    fun spellingRepliesForOtherTextsOrLaterEditsAreDropped() {
        val actual = coordinador.state.data!!
        // A spelling-review request with an empty text.
        val solicitud = requireNotNull(coordinador.comenzarConversacion(EtapaConversacionCaptura.REVISAR_ORTOGRAFIA, ""))
        val respuesta = ResultadoConversacionCaptura("p1", "o1", 3, TipoResultadoConversacionCaptura.REVISAR_ORTOGRAFIA)
        // A fingerprint that differs from the draft's drops the reply and leaves the data
        // unchanged.
        coordinador.recibirConversacion(solicitud, respuesta.copy(huellaOrtografia = "otra"))
        assertEquals("Los textos cambiaron. Vuelve a solicitar la revisión para conservar tus cambios.", coordinador.state.aviso)
        assertEquals(actual, coordinador.state.data)

        // The fingerprint ReglasCapturaPuesto computes for the current draft makes the same reply
        // acceptable.
        val huella = ReglasCapturaPuesto().huellaOrtografia(actual)
        coordinador.recibirConversacion(solicitud, respuesta.copy(huellaOrtografia = huella))
        // An accepted review moves the flow to RESUMEN_FINAL, marks the final review as presented
        // and stores the fingerprint, which makes revisionFinalLista true.
        val revisado = coordinador.state.data!!.flujo
        assertEquals("RESUMEN_FINAL", revisado.paso)
        assertTrue(revisado.revisionFinalPresentada)
        assertEquals(huella, revisado.huellaOrtografia)
        assertTrue(CapturaConversacion.revisionFinalLista(coordinador.state.data!!))

        guardar()
        // After saving to revision 4, an edit between request and reply makes the reply stale even
        // though its revision and fingerprint match.
        val otra = requireNotNull(coordinador.comenzarConversacion(EtapaConversacionCaptura.REVISAR_ORTOGRAFIA, ""))
        coordinador.editar("OBJETIVO") { it.copy(objetivo = "Otro") }
        coordinador.recibirConversacion(otra, respuesta.copy(revisionBase = 4, huellaOrtografia = huella))
        assertEquals(
            "La descripción cambió mientras organizábamos la respuesta. Conservamos tus cambios; puedes continuar de nuevo.",
            coordinador.state.aviso,
        )
    }

    @Test
    fun aServerAskingForTheOrganizationReviewReopensSpelling() {
        coordinador.editar("OBJETIVO") { it.copy(objetivo = "Vender") }
        coordinador.iniciarGuardado()
        // A 422 with cause organization_review_required is not reported as an error: the flow
        // returns to ORTOGRAFIA, the server-review flag is set and a notice is shown instead.
        coordinador.fallida(CapturaHttpException(422, """{"cause":"organization_review_required"}"""))
        val estado = coordinador.state
        assertEquals("ORTOGRAFIA", estado.data!!.flujo.paso)
        assertTrue(estado.revisionPendienteServidor)
        assertNull(estado.error)
        assertEquals("Los textos de tu organización cambiaron. Revisémoslos antes de confirmar el puesto.", estado.aviso)
    }

    @Test
    fun confirmationMustMatchTheRequestedRevisionAndReportsLaterEdits() {
        coordinador.editar("OBJETIVO") { it.copy(objetivo = "Vender") }
        val guardado = guardar()
        // Token for the saved revision, taken before any later edit.
        val vigencia = requireNotNull(coordinador.vigencia())
        // A confirmation for one revision below the saved one throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            coordinador.confirmada(CapturaGuardada(guardado, guardado.revision - 1, true), vigencia)
        }
        // A matching revision is recorded as revisionConfirmada.
        coordinador.confirmada(CapturaGuardada(guardado, guardado.revision, true), vigencia)
        assertEquals("Descripción confirmada. Puedes reutilizar este mismo puesto.", coordinador.state.aviso)
        assertEquals(guardado.revision, coordinador.state.revisionConfirmada)

        val siguiente = requireNotNull(coordinador.vigencia())
        // Edit made after the new token was taken: the confirmation still records the earlier
        // revision but keeps the newer text and tells the user that the later changes still need
        // confirming.
        coordinador.editar("OBJETIVO") { it.copy(objetivo = "Vender aún más") }
        coordinador.confirmada(CapturaGuardada(guardado, guardado.revision, true), siguiente)
        assertEquals("La revisión anterior se confirmó. Tus cambios posteriores siguen pendientes de confirmar.", coordinador.state.aviso)
        assertEquals("Vender aún más", coordinador.state.data!!.objetivo)
    }
}
