/*
 * Exercises the vacancy preparation and hiring-process screens of MainActivity. Organizations,
 * positions, branch nodes, vacancies and processes are seeded in the StandInServer, and candidates
 * apply by POSTing to its portal endpoint instead of through the app. Each test starts a Host,
 * signs in, moves by tag and checks on-screen text, server objects and the request lines the
 * server recorded. Lost-answer counters and direct edits such as revision, cerrar and pasarDias
 * create the retry, stale and expired cases.
 */
package ai.nordaza.mobile

import android.view.ViewGroup
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Host
import standin.Procesos
import standin.StandInServer

/** Vacancy and hiring-process jobs, run from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class VacanteProcesoJobsTest {
    private val server = StandInServer.shared.reset()
    /**
     * The same location is assigned to the branch built by vacante and in v4, while v3 checks that
     * the questionnaire writes Sevilla onto a branch that had no location.
     */
    private val sevilla = JSONObject().put("pais", "España").put("ciudad", "Sevilla").put("region", "Andalucía")
        .put("latitud", 37.39).put("longitud", -5.98)

    /**
     * Every organization gets a completed profile with two countries, and only its id is returned.
     */
    private fun organizacion(rol: String = "GESTOR") = server.organizaciones.crear("sub-ana", "Talleres Norte", rol).also {
        server.organizaciones.completarPerfil(it.id, "Reparación de vehículos", listOf("España", "Portugal"))
    }.id

    /** A confirmed position whose two functions ask levels 3 and 2 and a driving licence. */
    private fun puesto(org: String, nombre: String = "Soldador") = server.puestos.crear(org, nombre).also {
        server.puestos.confirmar(it.id, "Reparar vehículos", listOf("Diagnosticar averías", "Soldar piezas"))
        // Index 1 is the second function, and lowering its level to 2 changes what applicants'
        // declared levels are compared against in the ranking.
        it.data.getJSONArray("funciones").getJSONObject(1).put("nivel", 2)
        // Replacing the whole conditions object makes the licence the only condition, and it is
        // indispensable, which gives the candidate licence filter something to act on.
        it.data.put("condiciones", JSONObject().put("licencia", JSONObject().put("nivel", "INDISPENSABLE").put("tipo", "B")))
    }

    private fun taller(org: String) = server.organizaciones.agregarNodo(org, "SUCURSAL_UBICACION", "Taller Centro")

    /**
     * Each call makes its own position and branch, so two vacancies in one organization never
     * share them, and the default plazas of 2 shows as "2 plazas".
     */
    private fun vacante(org: String, nombre: String = "Soldador", plazas: Int = 2) =
        server.vacantes.guardar(org, puesto(org, nombre).id, taller(org).apply { ubicacion = sevilla }.id, plazas = plazas)

    /** A candidate applies through the stand-in's portal endpoint with levels for the position's functions in order. */
    private fun aplicar(p: Procesos.Proceso, nombre: String, niveles: List<Int>, licencia: Boolean?): String {
        // Levels are matched to the vacancy's description functions by index, so a list longer
        // than the functions fails inside getJSONObject.
        val funciones = p.vacante.descripcion.getJSONArray("funciones")
        // The email is the first word of the name in lower case, which the profile view later
        // shows.
        val candidato = JSONObject().put("nombre", nombre).put("email", nombre.substringBefore(' ').lowercase() + "@correo.example")
            .put("ciudad", "Sevilla").put("telefono", "+34 600 000 000").put("aspiracionSalarial", "1300")
            .put("experiencia", JSONObject().apply { niveles.forEachIndexed { i, n -> put(funciones.getJSONObject(i).getString("id"), n) } })
            .put("respuestas", JSONObject().put("jornada", true).put("licencia", licencia ?: JSONObject.NULL))
            .put("disponibilidad", JSONObject().put("tipo", "INMEDIATA"))
            .put("referencias", JSONArray().put(JSONObject().put("lugar", "Talleres Sur").put("nombreJefe", "Luis").put("autoriza", true)))
        val c = URI("https://api.service.example/stand-in/procesos/${p.id}/aplicaciones").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(candidato.toString().toByteArray()) }
        // For status 300 and above the body is read from errorStream, and the result is the new
        // application id or, when that is missing, the error cause, such as
        // "application_duplicate".
        return JSONObject((if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()).let {
            it.optString("aplicacionId").ifEmpty { it.getString("cause") }
        }
    }

    private fun start(): Host<MainActivity> = Host(MainActivity::class.java).settle()
    private fun signedIn(): Host<MainActivity> = start().tap("login-iniciar")
    /**
     * Returns the host for chaining, and on failure the message includes the whole tree.
     */
    private fun Host<MainActivity>.assertText(text: String) = apply { assertTrue("'$text' missing\n${tree()}", hasText(text)) }

    @Test
    fun v1ObserverBrowsesPositionsAndVacancies() {
        // An observer can browse but must not open the vacancy surface or trigger any preparation
        // or POST request.
        val org = organizacion("OBSERVADOR")
        val guardada = vacante(org)
        val pintor = server.puestos.crear(org, "Pintor")
        val host = signedIn().tap("inicio-vacantes")
            .assertText("Soldador").assertText("Completar descripción").assertText("2 plazas · Taller Centro")
        host.tap("vacante-preparar-${pintor.id}")
        assertFalse(host.hasTag("vacante-superficie"))
        host.finish()
        start().tap("inicio-vacantes").tap("vacante-resumen-${guardada.id}").assertText("Vacante guardada").assertText("Ver puesto")
        // The recorded request lines prove the observer's walk sent no preparation GET and no POST
        // to the organization API.
        assertTrue(server.requests.none { "/vacantes/preparacion/" in it || it.startsWith("POST /api/h05") })
    }

    @Test
    fun v2PreparesAVacancyOrSendsToCompleteThePosition() {
        val org = organizacion()
        val soldador = puesto(org)
        val pintor = server.puestos.crear(org, "Pintor")
        // A confirmed position opens the questionnaire, while Pintor, never confirmed, opens its
        // capture instead.
        signedIn().tap("inicio-vacantes").tap("vacante-preparar-${soldador.id}")
            .assertText("¿Cuál será la modalidad de trabajo?").finish()
        start().tap("inicio-vacantes").tap("vacante-preparar-${pintor.id}").assertText("Pintor")
            .also { assertTrue(it.hasTag("captura-puesto")) }.finish()
        // Edited after its confirmation: the server refuses the preparation and the position opens to be confirmed again.
        val host = start().tap("inicio-vacantes")
        // The list was loaded before this bump, so it still offers preparation, but the revision
        // no longer matches the confirmed one and the server refuses, which sends the user to the
        // capture.
        soldador.revision += 1
        host.tap("vacante-preparar-${soldador.id}").assertText("Soldador")
        assertTrue(host.hasTag("captura-puesto"))
        assertTrue(server.requests.contains("GET /api/h05/organizaciones/$org/vacantes/preparacion/${soldador.id}"))
    }

    @Test
    fun v3FillsTheQuestionnaireWithCountryAndCitySearch() {
        val org = organizacion()
        val soldador = puesto(org)
        val taller = taller(org)
        server.organizaciones.agregarNodo(org, "AREA_DEPARTAMENTO", "Administración")
        val host = signedIn().tap("inicio-vacantes").tap("vacante-preparar-${soldador.id}")
            .tap("vacante-modalidad-PRESENCIAL").assertText("¿Cuál es el nombre de la oficina/sucursal donde se cubrirá esta plaza?")
        // Only SUCURSAL_UBICACION nodes are offered as destinations, so the area node must not
        // appear.
        assertFalse(host.hasText("Administración"))
        // A new destination's name is typed letter by letter without leaving its step.
        assertTrue(host.tap("vacante-destino-nuevo").tap("vacante-siguiente").type("vacante-nombre-destino", "T")
            .type("vacante-nombre-destino", "Ta").hasTag("vacante-paso-NOMBRE_DESTINO"))
        // Searching "sev" in España offers the city whose id is ES-sevilla.
        host.tap("vacante-anterior").tap("vacante-destino-${taller.id}").tap("vacante-siguiente").tap("ubicacion-pais").tap("ubicacion-pais-España")
            .type("ubicacion-ciudad-busqueda", "sev").tap("ubicacion-ciudad-ES-sevilla")
            .assertText("¿Deseas señalar una ubicación específica").tap("vacante-senalar-mapa")
        // The page's bridge reports the point the user marks on the map.
        val contenido = host.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The map page is the single WebView among the content children, and its JavaScript
        // interface is called directly as the page would call it.
        val mapa = (0 until contenido.childCount).map(contenido::getChildAt).filterIsInstance<WebView>().single()
        (shadowOf(mapa).getJavascriptInterface("MetroMapa") as MapaPuente).seleccionar(37.3891, -5.9845)
        host.settle().assertText("Ubicación señalada en Sevilla.").tap("vacante-siguiente")
            .type("vacante-plazas", "0").assertText("Indica una cantidad de plazas entre 1 y 999.")
        assertTrue(runCatching { host.tap("vacante-siguiente") }.isFailure)
        // A TEMPORAL contract adds a duration step, and a day that does not exist in its month is
        // rejected before a valid start date is accepted.
        host.type("vacante-plazas", "3").tap("vacante-siguiente").tap("vacante-contrato-TEMPORAL").tap("vacante-siguiente")
            .type("vacante-duracion", "6").tap("vacante-siguiente").type("vacante-fecha", "2031-02-30")
            .assertText("Selecciona la fecha requerida de inicio de labores.")
            .type("vacante-fecha", "2031-03-01").tap("vacante-siguiente").type("vacante-condiciones", "Turno de mañana")
            .tap("vacante-siguiente")
            .assertText("Ubicación: Sevilla, España").assertText("Plazas: 3").assertText("Duración: 6 meses").tap("vacante-guardar")
        val saved = server.vacantes.de(org).single()
        assertEquals("TEMPORAL", saved.solicitud.getString("tipoContrato"))
        assertEquals("ES-sevilla", saved.solicitud.getJSONObject("ubicacionNodo").getString("ciudadId"))
        // Saving the vacancy also writes the chosen city onto the branch node, which started
        // without a location.
        assertEquals("Sevilla", taller.ubicacion?.getString("ciudad"))
        // The stored latitude is the one marked on the map, not a city centre, checked within
        // 1e-9.
        assertEquals(37.3891, saved.solicitud.getJSONObject("ubicacionNodo").getDouble("latitud"), 1e-9)
    }

    @Test
    fun v4SavesRetriesOpensStartsNewAndLeaves() {
        val org = organizacion()
        val soldador = puesto(org)
        val taller = taller(org).apply { ubicacion = sevilla }
        // The first save answer is lost, so the app reports it cannot tell whether the vacancy was
        // saved until the retry.
        server.vacantes.respuestasPerdidas = 1
        val host = signedIn().tap("inicio-vacantes").tap("vacante-preparar-${soldador.id}")
            .tap("vacante-modalidad-HIBRIDO").tap("vacante-destino-${taller.id}").tap("vacante-contrato-PERMANENTE")
            .type("vacante-fecha", "2031-04-01").tap("vacante-guardar")
            .assertText("No pudimos comprobar si la vacante quedó guardada.")
            .tap("vacante-reintentar").assertText("Tu vacante está guardada y disponible para un próximo proceso.")
        // single() proves the retry found the vacancy already saved and did not create a second
        // one.
        val id = server.vacantes.de(org).single().id
        host.tap("vacante-resumen-$id").assertText("Vacante guardada").assertText("Modalidad: Híbrida")
            .assertText("Inicio de labores: 2031-04-01")
            .tap("vacante-nueva").assertText("Crear vacante")
        assertTrue(host.hasTag("vacante-preparar-${soldador.id}"))
        // Back from the list leaves the vacancy surface while the positions stay visible.
        host.back()
        assertFalse(host.hasTag("vacante-superficie"))
        assertTrue(host.hasText("Soldador"))
    }

    @Test
    fun r1LaunchesAProcessWithTheTypedCheckpointDays() {
        val org = organizacion()
        // A vacancy that already has an open process must not be offered again when a new process
        // is started.
        val abierto = server.procesos.lanzar(vacante(org, "Pintor", plazas = 1).id)
        val nueva = vacante(org)
        val host = signedIn().tap("inicio-procesos").assertText("Pintor").assertText("Circulación · 0 candidatos · 1 plazas")
            .tap("procesos-formar-parte").assertText("Elige una vacante")
        assertFalse(host.hasTag("procesos-vacante-${abierto.vacante.id}"))
        host.tap("procesos-vacante-${nueva.id}").assertText("Revisa y lanza el proceso")
            .type("procesos-checkpoint", "0").tap("procesos-lanzar").assertText("Revisa los datos del proceso antes de volver a intentarlo.")
            .type("procesos-checkpoint", "12").tap("procesos-lanzar")
            .assertText("El proceso se ha lanzado. Ya puedes compartir el enlace de aplicación.").assertText("Revisión en 12 días")
        val lanzado = server.procesos.abiertosDeVacante(nueva.id).single()
        assertEquals(12, lanzado.diasHastaCheckpoint)
        // The new process id is shown, and the Soldador process is listed above Pintor's.
        assertTrue(host.hasText(lanzado.id) && host.texts().indexOf("Soldador") < host.texts().indexOf("Pintor"))
    }

    @Test
    fun r2PausesResumesRefusesAClosedProcessAndExtendsOnce() {
        val org = organizacion()
        val abierto = server.procesos.lanzar(vacante(org, "Soldador").id, 30)
        val corto = server.procesos.lanzar(vacante(org, "Pintor").id, 3)
        // After 5 days the 3-day process is past its checkpoint and shows as "Vencido", while the
        // 30-day one is still receiving applications.
        server.procesos.pasarDias(5)
        val host = signedIn().tap("inicio-procesos").assertText("Vencido · 0 candidatos")
            .tap("proceso-expandir-${abierto.id}").assertText("Recibiendo aplicaciones")
            .tap("proceso-pausar-${abierto.id}").tap("procesos-confirmar-pausa")
            .assertText("El proceso está pausado. Los candidatos recibidos se conservan.").assertText("Pausado ·")
            .tap("proceso-reanudar-${abierto.id}").assertText("El proceso vuelve a recibir aplicaciones.")
        // Closing on the server makes the next pause stale, and after reloading the process shows
        // as closed with no pause action.
        server.procesos.cerrar(abierto.id)
        host.tap("proceso-pausar-${abierto.id}").tap("procesos-confirmar-pausa")
            .assertText("La vacante o el proceso cambió. Actualiza la lista antes de continuar.")
            .tap("procesos-cargar").assertText("Cerrado ·")
        assertFalse(host.hasTag("proceso-pausar-${abierto.id}"))
        host.tap("proceso-expandir-${corto.id}").tap("proceso-ampliar-${corto.id}").tap("procesos-confirmar-ampliacion")
            .assertText("El proceso se amplió por 7 días y vuelve a recibir aplicaciones.").assertText("Revisión en 7 días")
        // The extension of 7 days is offered once, so its action disappears afterwards.
        assertFalse(host.hasTag("proceso-ampliar-${corto.id}"))
        host.tap("proceso-expandir-${corto.id}")
        assertFalse(host.hasText("Revisión en 7 días"))
        assertEquals(3L, abierto.version)
        assertTrue(corto.ampliado)
    }

    @Test
    fun r3RanksByStageFiltersByCriteriaAndOpensAProfile() {
        val org = organizacion()
        val p = server.procesos.lanzar(vacante(org).id)
        // Against required levels 3 and 2, the first applicant meets both and has the licence, the
        // second declares 1 and 2 without a licence, and the third declares 2 and 1 and leaves the
        // licence unanswered.
        val marta = aplicar(p, "Marta Ruiz", listOf(3, 2), true)
        val jose = aplicar(p, "José Gil", listOf(1, 2), false)
        val eva = aplicar(p, "Eva Sanz", listOf(2, 1), null)
        // Applying again with the same name and email is refused with "application_duplicate".
        assertEquals("application_duplicate", aplicar(p, "Marta Ruiz", listOf(3, 2), true))
        // Preselecting the third applicant on the server puts them in the interview list, leaving
        // 2 in the ranking.
        p.aplicaciones.getValue(eva).apply { seleccionado = true; versionSeleccion = 1 }
        val host = signedIn().tap("inicio-procesos").tap("proceso-expandir-${p.id}").tap("proceso-candidatos-${p.id}")
            .assertText("3 candidatos recibidos · 3 visibles").assertText("Preseleccionados para entrevista (1)")
            .assertText("Ranking de candidatos (2)").assertText("Índice de idoneidad: 100%")
        val textos = host.texts()
        // The preselected applicant comes first, then the ranking follows by fit, so the applicant
        // who meets every level comes before the one below.
        assertTrue(textos.indexOf("Eva Sanz") < textos.indexOf("Marta Ruiz") && textos.indexOf("Marta Ruiz") < textos.indexOf("José Gil"))
        // The licence filter hides only the applicant who answered no, so the unanswered one stays
        // and 2 remain visible.
        host.tap("candidato-filtro-licencia").assertText("3 candidatos recibidos · 2 visibles")
        assertFalse(host.hasTag("candidato-proceso-$jose"))
        // The profile shows each function's declared level next to the required level, and the
        // references.
        host.tap("ranking-informe-$marta").assertText("Perfil del candidato").assertText("Correo: marta@correo.example")
            .assertText("Diagnosticar averías: declarado 3 · requerido 3").assertText("Talleres Sur · Luis · Autoriza consultarla")
    }

    @Test
    fun r4SelectsAndUnselectsForInterviewRetriesAndGoesBack() {
        val org = organizacion()
        val p = server.procesos.lanzar(vacante(org).id)
        val marta = aplicar(p, "Marta Ruiz", listOf(3, 2), true)
        val jose = aplicar(p, "José Gil", listOf(1, 2), false)
        val host = signedIn().tap("inicio-procesos").tap("proceso-expandir-${p.id}").tap("proceso-candidatos-${p.id}")
            .tap("candidato-entrevista-$marta").assertText("Selección para entrevista guardada.")
            .assertText("Preseleccionados para entrevista (1)").assertText("Ranking de candidatos (1)")
            .tap("candidato-entrevista-$marta").assertText("Selección para entrevista retirada.")
        // One selection answer is lost, so the selection stays unconfirmed until the retry saves
        // it.
        server.procesos.respuestasPerdidas = 1
        host.tap("candidato-entrevista-$jose").assertText("La selección para entrevista aún no está confirmada.")
            .tap("procesos-reintentar").assertText("Selección para entrevista guardada.")
        // Selection versions count the accepted changes: 1 for the second applicant's single
        // selection, and 2 for the first applicant's select and unselect.
        assertEquals(1L, p.aplicaciones.getValue(jose).versionSeleccion)
        assertEquals(2L, p.aplicaciones.getValue(marta).versionSeleccion)
        host.tap("procesos-volver").assertText("Procesos de contratación").back()
        assertTrue(host.hasTag("inicio-procesos"))
    }
}
