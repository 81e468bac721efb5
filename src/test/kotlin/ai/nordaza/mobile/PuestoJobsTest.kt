/*
 * Drives MainActivity through the positions screens with Host taps and typing, against a
 * StandInServer that JUnit resets on each new test instance and seeds with one organization. Each
 * test writes positions straight into server.puestos, opens the list through login and
 * "inicio-mis-puestos", and then checks both what the screen shows and the JSON the server stored.
 * Server-side edits made during a walk (editar, completarPerfil, and failure counters such as
 * listaNoDisponible) create the conflicts and failures that the UI must report. The captura,
 * completo and importar helpers build the usual starting points, and png writes screenshots only
 * when the puestos.shots property is set.
 */
package ai.nordaza.mobile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Host
import standin.Puestos
import standin.StandInServer

/** The positions jobs, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PuestoJobsTest {
    /**
     * JUnit 4 builds a new instance for every test method, so this reset runs before each test and
     * positions or counters left by another test never carry over.
     */
    private val server = StandInServer.shared.reset()
    /**
     * Every test below creates, edits and confirms positions through the UI under this GESTOR
     * role.
     */
    private val org = server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")

    /**
     * Each call starts a new activity and loads the list on opening, so the tests write their
     * server data before calling it.
     */
    private fun misPuestos(): Host<MainActivity> = Host(MainActivity::class.java).settle().tap("login-iniciar").tap("inicio-mis-puestos")

    /**
     * When puestos.shots is unset this does nothing, and apply returns the same Host so the tap
     * chains keep going either way.
     */
    private fun Host<MainActivity>.png(name: String) = apply { System.getProperty("puestos.shots")?.let { shot(File(it, "$name.png")) } }

    @Test
    fun misPuestosListsExpandsCreatesAndRetries() {
        val tornero = server.puestos.crear(org.id, "Tornero")
        server.puestos.crear(org.id, "Soldadora")
        // The first list load fails with status 503 and shows its code in the message, while the
        // retry at the next step succeeds.
        server.puestos.listaNoDisponible = 1
        val host = misPuestos().png("p1-error")
        assertTrue(host.hasText("No se pudo completar la operación (http_status_503)."))
        host.tap("puestos-reintentar").png("p1-lista")
        assertTrue(host.hasText("Tornero") && host.hasText("Soldadora"))
        // An expanded unconfirmed position offers "Completar" together with the organize action.
        host.tap("puesto-${tornero.id}").png("p1-desplegado")
        assertTrue(host.hasTag("master-position-organizar") && host.hasText("Completar"))
        host.tap("edit-master-position")
        assertTrue(host.hasTag("captura-puesto") && host.hasText("Tornero"))
        // A name made only of spaces must leave the create button disabled, as the tree dump shows
        // with "(disabled)".
        host.tap("puesto-volver").tap("create-master-position").type("puesto-name", "   ").png("p1-vacio")
        assertTrue("[puesto-create]  (disabled)" in host.tree())
        // The surrounding spaces are dropped: "  Pintora " is stored as "Pintora", after the two
        // seeded positions, as the last assertion checks.
        host.type("puesto-name", "  Pintora ").tap("puesto-create").png("p1-creado")
        assertTrue(host.hasText("Puesto guardado") && host.hasTag("captura-puesto"))
        assertEquals(listOf("Tornero", "Soldadora", "Pintora"), server.puestos.de(org.id).map { it.nombre })
    }

    /**
     * The position must exist on the server before this call, because the list is loaded when
     * misPuestos opens it.
     */
    private fun captura(puesto: standin.Puestos.Puesto): Host<MainActivity> =
        misPuestos().tap("puesto-${puesto.id}").tap("edit-master-position")

    @Test
    fun capturaWalksItsStepsWithAutosaveAndConflicts() {
        // This first economic activity changes later in the test, and that change is what brings
        // up the context step.
        server.organizaciones.completarPerfil(org.id, "Fabricación de piezas metálicas", listOf("ES"))
        val puesto = server.puestos.crear(org.id, "Soldadora")
        // The capture opens on the methodology step, and one continue moves it to the step that
        // asks for the narrative.
        val host = captura(puesto).png("p2-metodologia").tap("captura-continuar").png("p2-necesidad")
        // Continue stays disabled while the narrative is empty.
        assertTrue(host.tree().contains("[captura-continuar]  (disabled)"))
        // The wait passes only once autosave has pushed the typed narrative to the server, with no
        // tap needed, and it gives up after 20_000.
        host.type("captura-relato", "Soldar estructuras de acero. Cortar chapa a medida. Revisar cada soldadura con el encargado")
            .waitUntil("autosave", 20_000) { server.puestos[puesto.id]!!.data.getString("relato").startsWith("Soldar") }
        assertTrue(host.hasText("Guardado en Nordaza"))
        host.tap("captura-continuar").png("p2-resumen")
        // The summary is built as "Buscas a alguien para el puesto de " plus the position name and
        // the narrative's first sentence, so here it uses "Soldar estructuras de acero.".
        assertTrue(host.hasText("Buscas a alguien para el puesto de Soldadora: Soldar estructuras de acero."))
        host.tap("captura-continuar").png("p2-objetivo")
        assertTrue(host.hasText("Soldar estructuras de acero."))

        // The server copy of the objective changes under the open capture, so the local edit sent
        // next meets a conflict.
        server.puestos.editar(puesto.id) { it.put("objetivo", "Soldar y montar estructuras de acero.") }
        host.type("captura-campo-OBJETIVO", "Soldar estructuras de acero sin defectos.").tap("captura-continuar").png("p2-conflicto")
        assertTrue(host.hasText("La información cambió en otro lugar"))
        // Loading the conflicting version replaces the typed objective with the server's text.
        host.tap("captura-cargar-conflicto")
        assertTrue(host.hasText("Soldar y montar estructuras de acero."))

        // With a new activity on the profile, the next continue stops at the context step and
        // offers to adopt it.
        server.organizaciones.completarPerfil(org.id, "Calderería y estructuras metálicas", listOf("ES"))
        host.type("captura-campo-OBJETIVO", "Soldar y montar estructuras de acero sin defectos.").tap("captura-continuar").png("p2-contexto")
        host.tap("captura-adoptar-contexto").tap("captura-opcion-EXPERIENCIA_OBJETIVO-2").tap("captura-continuar").png("p2-responsabilidad")
        // The stored data must hold both the adopted activity and the objective retyped after the
        // conflict.
        val guardada = server.puestos[puesto.id]!!.data
        assertEquals("Calderería y estructuras metálicas", guardada.getJSONObject("contexto").getString("actividadPrincipal"))
        assertEquals("Soldar y montar estructuras de acero sin defectos.", guardada.getString("objetivo"))
    }

    @Test
    fun dictationReachesTheCapture() {
        server.organizaciones.completarPerfil(org.id, "Fabricación de piezas metálicas", listOf("ES"))
        // The voice button is on the narrative step, which one continue away from methodology
        // reaches.
        val host = captura(server.puestos.crear(org.id, "Tornero")).tap("captura-continuar").tap("captura-voz")
        // pendingResults holds exactly one launched request here, and its second member is the
        // Intent that was sent.
        val voz = host.pendingResults.single().second
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voz.action)
        // A cancelled result with no data must add nothing, and the final text proves it.
        host.answer(Activity.RESULT_CANCELED, null)
        // Each accepted dictation appends its first result on a new line, so two dictations give
        // "Tornear ejes y casquillos\nMedir las piezas con calibre".
        host.tap("captura-voz").answer(Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Tornear ejes y casquillos")))
        host.tap("captura-voz").answer(Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Medir las piezas con calibre")))
        host.png("p3-dictado")
        assertTrue(host.hasText("Tornear ejes y casquillos\nMedir las piezas con calibre"))
    }

    /**
     * Builds a position whose profile and objective are already set, and writes a narrative only
     * when one is passed.
     */
    private fun completo(nombre: String, relato: String = ""): standin.Puestos.Puesto {
        server.organizaciones.completarPerfil(org.id, "Fabricación de piezas metálicas", listOf("ES"))
        val puesto = server.puestos.crear(org.id, nombre)
        // The objective is given lower-case with a double space and the third function has
        // unaccented words, so the spelling review later has something to correct, for example
        // "Fabricar piezas de calidad.".
        server.puestos.completar(puesto.id, "fabricar piezas  de calidad.", listOf("Tornear ejes", "Medir piezas", "Ajustar la maquina y la produccion"))
        if (relato.isNotEmpty()) server.puestos.editar(puesto.id) { it.put("relato", relato) }
        return puesto
    }

    @Test
    fun assistantProposalsApplyStaleOnesAreRefusedAndQuestionsAreGenerated() {
        // The three sentences of the narrative feed the assistant: the first becomes the objective
        // proposal and the second a function proposal.
        val puesto = completo("Tornero", "Fabricar ejes a medida. Programar el torno CNC. Revisar planos de fabricación")
        val host = captura(puesto).tap("captura-ver-descripcion").tap("captura-asistir").png("p5-propuestas")
        assertTrue(host.hasText("OBJETIVO: Fabricar ejes a medida.") && host.hasText("FUNCION: Programar el torno CNC."))
        host.tap("captura-aplicar-propuestas")
        // After applying, the third sentence also appears as text, and the objective reaches the
        // server, as the check after the questions shows.
        assertTrue(host.hasText("Textos incorporados.") && host.hasText("Revisar planos de fabricación."))
        // The generated question uses a function that came from the narrative, in the form
        // "¿Cuánta experiencia tienes en: ...?".
        host.tap("captura-preguntas").png("p5-preguntas")
        assertTrue(host.hasText("¿Cuánta experiencia tienes en: Programar el torno CNC?"))
        assertEquals("Fabricar ejes a medida.", server.puestos[puesto.id]!!.data.getString("objetivo"))
        // Changing the objective on the server makes the next proposal stale, so it is refused and
        // no "captura-propuesta-" node is left on screen.
        server.puestos.editar(puesto.id) { it.put("objetivo", "Fabricar ejes.") }
        host.tap("captura-asistir").png("p5-obsoleta")
        assertTrue(host.hasText("La descripción cambió mientras se preparaba la propuesta."))
        assertTrue(host.nodes().none { "captura-propuesta-" in it.config.toString() })
    }

    @Test
    fun heroImageIsSearchedChosenConfirmedRetriedAndSkipped() {
        val puesto = completo("Tornero")
        // Refreshing creates exactly one batch of candidates on the server, and single() fails if
        // there are more.
        val host = captura(puesto).tap("hero-refrescar").png("p6-lote")
        val lote = server.puestos[puesto.id]!!.lotes.single().getJSONArray("candidatos")
        assertEquals("Operario de torno mecanizando una pieza", lote.getJSONObject(0).getString("description"))
        // The second candidate is the one chosen, so that "hero-anterior" can go back to the
        // first.
        val ancla = lote.getJSONObject(1).getString("catalogImageId")
        host.tap("hero-candidata-$ancla").png("p6-ancla")
        assertTrue(host.hasTag("hero-candidata-$ancla") && "[hero-anterior] " in host.tree())
        host.tap("hero-anterior")
        assertTrue(host.hasTag("hero-candidata-${lote.getJSONObject(0).getString("catalogImageId")}"))
        // A second refresh must still offer the same chosen image id.
        host.tap("hero-refrescar").tap("hero-candidata-$ancla")
        // One confirmation answer is lost, so the app cannot tell whether the image was saved
        // until the retry, which then stores the chosen id.
        server.puestos.confirmacionesHeroPerdidas = 1
        host.tap("hero-confirmar").png("p6-fallo")
        assertTrue(host.hasText("No pudimos comprobar el guardado de la imagen."))
        host.tap("hero-reintentar-confirmacion").png("p6-confirmada")
        assertEquals(ancla, server.puestos[puesto.id]!!.data.getJSONObject("heroImage").getString("catalogImageId"))
        // Skipping the image moves on to the review introduction before publication.
        host.tap("hero-omitir")
        assertTrue(host.hasText("Vamos a revisar la descripción de este puesto antes de publicarlo."))
    }

    @Test
    fun spellingIsReviewedTheDescriptionConfirmedAndAVacancyOpened() {
        val puesto = completo("Fresador")
        // Observations are set in the stored conditions so the review has a field to rewrite.
        server.puestos.editar(puesto.id) { it.getJSONObject("condiciones").put("observaciones", "Turno de mañana") }
        // From the image step, skip then continue reaches the final review list.
        val host = captura(puesto).tap("hero-omitir").tap("captura-continuar").png("p7-revision")
        assertTrue(host.hasTag("captura-revision-final-lista"))
        // The observations stay editable from the review while they are rewritten from empty.
        host.type("captura-ficha-OBSERVACIONES", "").type("captura-ficha-OBSERVACIONES", "Turno de tarde")
        assertTrue(host.hasText("Turno de tarde"))
        // The review shows the objective and function from completo with their spelling corrected:
        // capital first letter, single space and "producción" with its accent.
        assertTrue(host.hasText("Fabricar piezas de calidad.") && host.hasText("Ajustar la maquina y la producción"))
        host.tap("captura-confirmar").png("p7-confirmada")
        assertTrue(host.hasText("Descripción confirmada. ¿Quieres crear una vacante para este puesto ahora?"))
        val guardado = server.puestos[puesto.id]!!
        // After confirmation the stored revision and confirmed revision are equal, which is what
        // allows the vacancy to be created.
        assertEquals(guardado.revision, guardado.revisionConfirmada)
        host.tap("captura-crear-vacante").png("p8-vacante")
        assertTrue(host.hasTag("vacante-superficie") && host.hasText("Fresador"))
    }

    @Test
    fun aConfirmedPositionOpensAVacancyAndTheCaptureIsLeftSaved() {
        val puesto = completo("Fresador")
        val otro = server.puestos.crear(org.id, "Pulidor")
        // "captura-despues" declines the vacancy offer and returns to the list, where the other
        // position is still shown.
        val host = captura(puesto).tap("hero-omitir").tap("captura-continuar").tap("captura-confirmar").tap("captura-despues").png("p8-lista")
        assertTrue(host.hasTag("puesto-${otro.id}"))
        host.tap("master-position-create-vacancy").png("p8-contratar")
        assertTrue(host.hasTag("vacante-superficie") && host.hasText("Fresador"))
        // Leaving the capture with back right after typing must still save the narrative on the
        // server, without waiting for autosave.
        host.back().tap("puesto-${otro.id}").tap("edit-master-position").tap("captura-continuar")
            .type("captura-relato", "Pulir piezas de acero inoxidable").back().png("p8-salida")
        assertTrue(host.hasTag("puesto-${otro.id}") && !host.hasTag("captura-puesto"))
        assertEquals("Pulir piezas de acero inoxidable", server.puestos[otro.id]!!.data.getString("relato"))
    }

    /** Types into a field that edits only while focused, then ends the edit with the Done key. */
    private fun Host<MainActivity>.escribir(tag: String, texto: String): Host<MainActivity> {
        // A depth-first walk over a node and all its descendants, because the focus and IME
        // actions can sit on a child of the tagged node.
        fun todos(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::todos)
        // Takes the first node in the subtree that can take focus and invokes its action, which
        // does nothing if the action is null.
        todos(node(tag)).first { SemanticsActions.RequestFocus in it.config }.config[SemanticsActions.RequestFocus].action?.invoke()
        // Settling before typing lets the field switch into its editable state first.
        settle().type(tag, texto)
        // Sending the IME action ends the edit, which commits the typed value.
        todos(node(tag)).first { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action?.invoke()
        return settle()
    }

    /**
     * Writes the bytes into the app cache directory, replacing any file with the same name, and
     * returns a file Uri to it.
     */
    private fun archivo(nombre: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, nombre).apply { writeBytes(bytes) })

    /**
     * Builds a one-page PDF 1.4 whose content stream shows each line with Tj and moves to the next
     * line with T* between them.
     */
    private fun pdf(vararg lineas: String): ByteArray {
        // /Length takes the character count, which equals the byte count only while the lines are
        // ASCII, and a line holding parentheses would close the string early.
        val contenido = "BT /F1 12 Tf 72 720 Td " + lineas.joinToString(" T* ") { "($it) Tj" } + " ET"
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n" +
            "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >> endobj\n" +
            "4 0 obj << /Length ${contenido.length} >> stream\n$contenido\nendstream endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").toByteArray()
    }

    /**
     * Opens the import screen from the narrative step of an existing position.
     */
    private fun importar(puesto: standin.Puestos.Puesto) = captura(puesto).tap("captura-continuar").tap("captura-importar-pdf")

    @Test
    fun documentsAndPagePhotosAreImportedInTheirOrder() {
        server.organizaciones.completarPerfil(org.id, "Fabricación de piezas metálicas", listOf("ES"))
        val fotos = server.puestos.crear(org.id, "Fresadora")
        val documento = server.puestos.crear(org.id, "Pulidor")
        // The first page added is pagina-b, so the list must later be reordered to put pagina-a
        // first.
        val paginas = ClipData.newRawUri("", archivo("pagina-b.png", Puestos.png(40, 60, 0x999999, "Verificar medidas con calibre.")))
        paginas.addItem(ClipData.Item(archivo("pagina-a.png", Puestos.png(40, 60, 0x999999, "Mecanizar piezas en fresadora CNC. Preparar las herramientas."))))
        // A file of 6 * 1024 * 1024 = 6291456 bytes passes the 5 MB limit, so reading is refused
        // while it stays in the list.
        paginas.addItem(ClipData.Item(archivo("plano.png", ByteArray(6 * 1024 * 1024))))
        val host = importar(fotos).tap("importar-fotos-elegir").answer(Activity.RESULT_OK, Intent().apply { clipData = paginas })
        host.tap("importar-leer").png("p4-grande")
        assertTrue(host.hasText("Cada archivo debe pesar hasta 5 MB"))
        // Removing index 2 drops the large file, and moving index 0 down turns b, a into a, b.
        host.tap("importar-quitar-2").tap("importar-bajar-0").png("p4-paginas")
        assertTrue(host.hasText("Página 1 · pagina-a.png") && host.hasText("Página 2 · pagina-b.png"))
        host.tap("importar-leer").png("p4-revision")
        // The text of separate pages is joined by a blank line, in the order the pages were
        // listed.
        assertTrue(host.hasText("Mecanizar piezas en fresadora CNC. Preparar las herramientas.\n\nVerificar medidas con calibre."))
        host.tap("pdf-confirmar")
        // The proposed objective is the first sentence of the first page.
        assertEquals("Mecanizar piezas en fresadora CNC.", server.puestos[fotos.id]!!.data.getJSONObject("flujo").getString("objetivoPropuesto"))

        // A minimal .docx is a zip whose word/document.xml holds two paragraphs, and each
        // paragraph becomes one line of the read text.
        val docx = java.io.ByteArrayOutputStream().also { bytes ->
            java.util.zip.ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("word/document.xml"))
                zip.write("<w:document><w:body><w:p><w:r><w:t>Pulir piezas de acero.</w:t></w:r></w:p><w:p><w:r><w:t>Revisar el acabado.</w:t></w:r></w:p></w:body></w:document>".toByteArray())
            }
        }.toByteArray()
        host.tap("puesto-volver").tap("puesto-${documento.id}").tap("edit-master-position").tap("captura-continuar").tap("captura-importar-pdf")
            .tap("importar-documento-elegir").answer(Activity.RESULT_OK, Intent().setData(archivo("pulidor.docx", docx))).tap("importar-leer").png("p4-docx")
        assertTrue(host.hasText("Pulir piezas de acero.\nRevisar el acabado."))
        host.tap("pdf-confirmar")
        // After confirming a document import the capture returns to the summary of the need.
        assertTrue(host.hasTag("captura-resumen-necesidad"))
    }

    /** The camera page and the PDF go through ParcelFileDescriptor, which needs java.io opened to Robolectric. */
    @Test
    fun aCameraPageIsDeletedOnceAppliedAndAPdfIsRead() {
        server.organizaciones.completarPerfil(org.id, "Fabricación de piezas metálicas", listOf("ES"))
        val foto = server.puestos.crear(org.id, "Fresadora")
        val pdf = server.puestos.crear(org.id, "Pulidor")
        val host = importar(foto).tap("importar-foto-tomar")
        // The camera request carries an output Uri, and the image must be written at the same name
        // inside description-captures.
        val camara = host.pendingResults.single().second.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val capturas = File(RuntimeEnvironment.getApplication().cacheDir, "description-captures")
        // The test writes the photo itself, as the camera app would, before answering with a
        // result that carries no data.
        File(capturas, camara.lastPathSegment!!).writeBytes(Puestos.png(40, 60, 0x777777, "Limpiar la fresadora al terminar."))
        host.answer(Activity.RESULT_OK, null).tap("importar-leer").tap("pdf-confirmar")
        assertEquals("Limpiar la fresadora al terminar.", server.puestos[foto.id]!!.data.getJSONObject("flujo").getString("resumenNecesidad"))
        // list() returns null when the directory no longer exists, so both a removed folder and an
        // empty one show that the applied capture was deleted.
        assertTrue(capturas.list().isNullOrEmpty())
        host.tap("puesto-volver").tap("puesto-${pdf.id}").tap("edit-master-position").tap("captura-continuar").tap("captura-importar-pdf")
            .tap("importar-documento-elegir")
            .answer(Activity.RESULT_OK, Intent().setData(archivo("pulidor.pdf", pdf("Pulir piezas de acero.", "Revisar el acabado.", "Ordenar el puesto."))))
            .tap("importar-leer").png("p4-pdf")
        assertTrue(host.hasText("Pulir piezas de acero.\nRevisar el acabado.\nOrdenar el puesto."))
    }

    @Test
    fun hierarchyTakesSuperiorAndSubordinatesRefusesACycleAndShowsTheMap() {
        val jefe = completo("Jefe de taller")
        // The responsibility level is set straight in the stored data of the head position.
        server.puestos.editar(jefe.id) { it.put("responsabilidad", 4) }
        val soldador = server.puestos.crear(org.id, "Soldador")
        val tornero = server.puestos.crear(org.id, "Tornero")
        // Choosing the root gives the position no superior, and saving moves on to choosing its
        // subordinates.
        val host = captura(jefe).tap("captura-ver-descripcion").tap("captura-ficha-jerarquia").png("p9-superior")
            .tap("jerarquia-raiz").tap("jerarquia-guardar").png("p9-subordinados")
        assertTrue(host.hasText("¿Qué puestos estarán a cargo de Jefe de taller?"))
        // Two existing positions are picked and a third is added by name, and it is created on the
        // server when the hierarchy is saved.
        host.tap("jerarquia-opcion-${soldador.id}").tap("jerarquia-opcion-${tornero.id}").type("jerarquia-nuevo-nombre", "Ayudante de taller").tap("jerarquia-agregar")
            .tap("jerarquia-guardar").tap("puesto-volver").png("p9-lista")
        // The list shows the subordinates joined by commas in the order they were chosen.
        assertTrue(host.hasText("Soldador, Tornero, Ayudante de taller"))
        val ayudante = server.puestos.de(org.id).single { it.nombre == "Ayudante de taller" }
        // Once the new position reports to Soldador, making it Soldador's superior would close a
        // loop Soldador → Ayudante → Soldador, so that change is refused and Soldador keeps jefe
        // as superior.
        server.puestos.reportaA(ayudante.id, soldador.id)
        host.tap("puesto-${soldador.id}").tap("master-position-organizar").tap("jerarquia-opcion-${ayudante.id}").tap("jerarquia-guardar").png("p9-ciclo")
        assertTrue(host.hasText("Esa relación formaría un ciclo. Elige otro puesto."))
        assertEquals(jefe.id, server.puestos[soldador.id]!!.superiorId)
        host.tap("puestos-mapa").png("p9-mapa")
        assertTrue(host.hasTag("jerarquia-nodo-${jefe.id}") && host.hasTag("jerarquia-nodo-${ayudante.id}"))
        // Tapping a node on the map opens that position's capture.
        host.tap("jerarquia-nodo-${tornero.id}")
        assertTrue(host.hasTag("captura-puesto") && host.hasText("Tornero"))
    }

    @Test
    fun workCycleShowsStateReopensArchivesAndRestores() {
        val fresador = server.puestos.crear(org.id, "Fresador")
        // A confirmed position shows "Abrir" and the create-vacancy action.
        server.puestos.confirmar(fresador.id, "Fabricar piezas fresadas.", listOf("Fresar piezas", "Medir piezas", "Afilar herramientas"))
        val pintor = server.puestos.crear(org.id, "Pintor")
        val host = misPuestos().tap("puesto-${fresador.id}").png("p10-estado")
        assertTrue(host.hasText("Abrir") && host.hasTag("master-position-create-vacancy"))
        // Archiving a confirmed position is refused with a message asking to move it to draft
        // first.
        host.tap("ciclo-puesto-ARCHIVAR-${fresador.id}").tap("Confirmar").tap("Cancelar")
        assertTrue(host.hasText("Primero pasa el puesto a borrador."))
        // Back in draft, the position shows "Completar" again and loses the vacancy action.
        host.tap("ciclo-puesto-BORRADOR-${fresador.id}").tap("Confirmar").png("p10-borrador")
        assertTrue(host.hasText("Completar") && !host.hasTag("master-position-create-vacancy"))
        assertTrue(!host.hasText("Por jerarquizar"))
        // Archiving now succeeds: the position leaves the list and a restore action appears.
        host.tap("ciclo-puesto-ARCHIVAR-${fresador.id}").tap("Confirmar").tap("puestos-archivados").png("p10-archivados")
        assertTrue(!host.hasTag("puesto-${fresador.id}") && host.hasTag("puesto-${pintor.id}") && host.hasTag("ciclo-puesto-RESTAURAR-${fresador.id}"))
        host.tap("ciclo-puesto-RESTAURAR-${fresador.id}").tap("Confirmar").png("p10-restaurado")
        assertTrue(host.hasTag("puesto-${fresador.id}") && host.hasText("No hay puestos archivados."))
        // Restoring brings the position back as BORRADOR, its state before it was archived.
        assertEquals("BORRADOR", server.puestos[fresador.id]!!.estado)
    }

    @Test
    fun scheduleAndDescriptionFormWalkTheirSectionsAndSave() {
        val puesto = completo("Electricista")
        // An empty schedule and the HORARIO_RELATO step make the capture open straight on the
        // schedule narrative.
        server.puestos.editar(puesto.id) { it.put("jornada", JSONArray()).getJSONObject("flujo").put("paso", "HORARIO_RELATO") }
        val host = captura(puesto).type("captura-horario-relato", "lunes a viernes de 8 a 16; sábado de 9 a 13").tap("captura-continuar")
        assertTrue(host.hasTag("captura-horario-SABADO"))
        // Only Saturday's exit time is changed, from 13 to 14:00.
        host.tap("captura-horario-SABADO").type("captura-horario-salida", "14:00").tap("captura-horario-guardar").png("p11-horario")
        host.tap("captura-continuar")
        val jornada = server.puestos[puesto.id]!!.data.getJSONArray("jornada").toString()
        // Times are stored in minutes: weekdays 8 to 16 give 480 and 960, and Saturday 9 to 14:00
        // gives 540 and 840, with the array printed if the check fails.
        assertTrue(jornada, "\"entradaMinuto\":480,\"salidaMinuto\":960" in jornada && "\"entradaMinuto\":540,\"salidaMinuto\":840" in jornada)

        // Going on with a blank objective must stop at the objective section with an error.
        host.tap("descripcion-formulario-alternar").png("p11-identificacion").tap("continuar-al-objetivo-general").tap("continuar-a-funciones")
        assertTrue(host.hasText("El objetivo general no puede quedar en blanco."))
        host.type("descripcion-puesto-objetivo-texto", "Mantener la instalación eléctrica del taller.").tap("descripcion-puesto-objetivo-nivel-Intermedio")
            .tap("continuar-a-funciones")
        // The form starts with one function row, so a row is added before every later one, and
        // rows are numbered from 1.
        listOf("Instalar cuadros eléctricos", "Revisar el alumbrado", "Reparar averías").forEachIndexed { i, texto ->
            if (i > 0) host.tap("add-funcion-principal")
            host.type("funcion-principal-descripcion-${i + 1}", texto).tap("funcion-principal-nivel-${i + 1}-Avanzado")
        }
        host.tap("continuar-a-caracteristicas-sociodemograficas").tap("descripcion-puesto-nivel-academico").tap("descripcion-puesto-nivel-academico-TECNICO_MEDIO")
            .tap("descripcion-puesto-moneda").tap("descripcion-puesto-moneda-EUR")
            .tap("descripcion-puesto-periodicidad").tap("descripcion-puesto-periodicidad-MENSUAL")
        // The salary fields edit only while focused, so they go through escribir instead of type.
        host.escribir("descripcion-puesto-salario-minimo", "1800").escribir("descripcion-puesto-salario-maximo", "2400").png("p11-salario")
        // The grouping separator depends on the locale, so either form of 1800 is accepted.
        assertTrue(host.texts().any { "1,800" in it || "1.800" in it })
        host.tap("continuar-a-perfil-competencial")
        // The slider is set through its SetProgress action, and value 2 brings up the matching
        // description.
        host.node("perfil-competencial-03-deslizador").config[SemanticsActions.SetProgress].action?.invoke(2f)
        host.settle().png("p11-perfil")
        assertTrue(host.hasText("Es especialmente receptivo a emociones"))
        host.tap("save-descripcion-puesto").png("p11-guardado")
        // single() requires exactly one text that starts this way, and that text must contain
        // nothing more.
        assertEquals("Pendiente de desarrollo", host.texts().single { it.startsWith("Pendiente de desarrollo") })
    }
}
