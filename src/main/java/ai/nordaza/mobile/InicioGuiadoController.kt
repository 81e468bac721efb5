/*
 * Runs a guided onboarding flow for one organization's profile. It loads the remote profile
 * together with draft answers kept in private shared preferences, then moves the user through a
 * welcome, a list of data steps, an optional logo step and a tutorial, and finally saves the
 * profile or creates a new organization remotely. Network calls and the loading logic run one at a
 * time on a single background executor, and their results are posted back to the main looper.
 * Every visible change goes through actualizar, which stores the new state and passes it to
 * publish. Once close sets cerrado, late results and state updates are dropped.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.HttpInicioOrganizacionRepository
import ai.nordaza.data.HttpOperationsRepository
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.data.PerfilOrganizacionConPaises
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.SessionSnapshot

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray

/**
 * publish receives each new state, or null when the flow should be hidden. When gateway is null, a
 * default gateway built on the HTTP repositories below is used.
 */
internal class InicioGuiadoController(
    activity: Context,
    snapshot: SessionSnapshot,
    private val publish: (InicioGuiadoState?) -> Unit,
    private val abrirPuestos: () -> Unit,
    private val loginRequired: () -> Unit,
    private val organizationReady: (SessionSnapshot, Organization) -> Unit = { _, _ -> },
    private val reloadOrganizations: () -> Unit = {},
    gateway: InicioGuiadoGateway? = null,
) {
    // Volatile because it is read on both the executor thread and the main thread. close writes it
    // while holding sessionGuard, so the synchronized block in crearOrganizacion sees either the
    // open or the closed state as a whole.
    @Volatile private var cerrado = false
    private val prefs = activity.getSharedPreferences("nordaza_welcome", Context.MODE_PRIVATE)
    private val subject = snapshot.session.subject
    // Preference prefix for the creation flow without an organization id. Its entries record a
    // pending creation and let cargar resume that creation after the new organization exists.
    private val altaKey = InicioGuiado.clave(subject, null)
    // org, nombre and key change only on the main thread, after crearOrganizacion succeeds. From
    // then on, every preference key uses the new organization's prefix.
    private var org = snapshot.selectedOrganizationId
    private var nombre = snapshot.selectedOrganizationName.orEmpty()
    private var key = InicioGuiado.clave(subject, org?.value)
    // With a single thread, a load and a save never run at the same time, so their preference
    // reads and remote writes cannot interleave.
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // The same lock is handed to scopedStore and used in close and crearOrganizacion. This keeps
    // session writes ordered against closing.
    private val sessionGuard = Any()
    private val store = SecureSessionStore(activity.applicationContext)
    private val scopedStore =
        InicioSesionProtegida(
            store = store,
            subject = subject,
            activa = { !cerrado },
            guard = sessionGuard,
        )
    // The clock is passed in epoch seconds. Each token() call goes through RestoreAccessToken with
    // the subject-scoped store.
    private val token = RestoreAccessToken(scopedStore, HttpRefreshTokenAdapter(subject), { System.currentTimeMillis() / 1000 })
    private val repository = HttpOperationsRepository { token() }
    private val alta = HttpInicioOrganizacionRepository({ token() })
    // The default gateway forwards each call to repository or alta and adds nothing of its own,
    // except for tieneLogo.
    private val remote =
        gateway ?: object : InicioGuiadoGateway {
            override fun perfil(organizationId: OrganizationId) = repository.organizationProfile(organizationId)
            override fun guardar(
                organizationId: OrganizationId,
                profile: OrganizationProfile,
            ) = repository.saveOrganizationProfile(organizationId, profile)

            override fun crear(
                requestId: String,
                profile: OrganizationProfile,
            ) = alta.crear(requestId, profile)

            override fun perfilConPaises(organizationId: OrganizationId) = repository.perfilConPaises(organizationId)

            override fun guardarConPaises(
                organizationId: OrganizationId,
                value: PerfilOrganizacionConPaises,
            ) = repository.guardarConPaises(organizationId, value)

            override fun crearConPaises(
                requestId: String,
                value: PerfilOrganizacionConPaises,
            ) = alta.crear(requestId, value)

            override fun crearConPaises(
                requestId: String,
                value: PerfilOrganizacionConPaises,
                actividadObjetivo: String?,
            ) = alta.crear(requestId, value, actividadObjetivo)

            // The session is checked both before and after the network call. If the user logs out
            // during the request, the call fails with the session-required message, and fallo
            // turns that into loginRequired.
            override fun tieneLogo(organizationId: OrganizationId): Boolean {
                comprobarUsuario()
                val estado = consultarLogoOrganizacion(organizationId.value, token())
                comprobarUsuario()
                return estado.logo != null
            }
        }
    // An unselected organization starts the state in new-organization mode.
    private var estado =
        InicioGuiadoState(nuevaOrganizacion = org == null)
    // For each field, holds the value it had when it was loaded or last saved, so guardar can tell
    // whether the remote value changed underneath an edit. PAIS is stored as an encoded JSON
    // array, for example ["ES","PT"].
    private val bases = mutableMapOf<DatoInicio, String>()
    // cargar's default argument reuses this value, so a retry keeps the forced or unforced mode of
    // the previous load.
    private var forzado = false
    private var logoExistente = false

    // Marks the state busy, then builds the whole state on the executor. The result is applied on
    // the main thread, or the flow is closed when nothing is left to do. responder, continuar and
    // the other input methods ignore calls while the state is busy.
    fun cargar(forzar: Boolean = forzado) {
        forzado = forzar
        actualizar(estado.copy(ocupado = true, error = null))
        executor.execute {
            val resultado =
                runCatching {
                    val organizacion = org
                    // When there is no organization, or the remote returns null, the flow starts
                    // from an empty profile named nombre with no countries.
                    val local = organizacion?.let(remote::perfilConPaises) ?: PerfilOrganizacionConPaises(InicioGuiado.vacio(nombre), emptyList())
                    val perfil = local.perfil
                    // True when a creation recorded under altaKey produced this same organization
                    // id, was started, and never completed. An example is a creation that
                    // succeeded remotely before its tutorial was finished.
                    val repararAlta =
                        organizacion != null && prefs.getString(altaKey + ".organizacionId", null) == organizacion.value &&
                            prefs.getBoolean(altaKey + ".iniciado", false) &&
                            !prefs.getBoolean(altaKey + ".completo", false)
                    // Un alta pendiente de esta organización se retoma como ya iniciada.
                    if (repararAlta) {
                        // Copies the started flag into the organization's own prefix so the flow
                        // resumes past the welcome. The tutorial page is clamped so that a
                        // negative saved value becomes 0.
                        prefs.edit().putBoolean(key + ".iniciado", true).putInt(key + ".tutorial", prefs.getInt(key + ".tutorial", 0).coerceAtLeast(0)).apply()
                    }
                    // A missing draft reads as an empty string, so blank drafts never override
                    // remote values below.
                    val borradores = DatoInicio.entries.associateWith { prefs.getString(key + "." + it.name, "").orEmpty() }
                    var rehidratado = InicioGuiado.recuperar(perfil, borradores)
                    // A stored base from an earlier edit takes priority, so conflict detection
                    // still compares against the value seen when editing began. Only fields
                    // flagged as edited with a non-blank draft overwrite the profile. PAIS is
                    // handled separately as a list.
                    DatoInicio.entries.forEach { dato ->
                        bases[dato] =
                            prefs.getString(key + ".base." + dato.name, null)
                                ?: if (dato == DatoInicio.PAIS) codificar(local.paises) else InicioGuiado.valor(perfil, dato)
                        if (prefs.getBoolean(key + ".editado." + dato.name, false) && dato != DatoInicio.PAIS &&
                            borradores[dato].orEmpty().isNotBlank()
                        ) {
                            rehidratado = InicioGuiado.responder(rehidratado, dato, borradores.getValue(dato))
                        }
                    }
                    // Edited countries come from the saved list. Otherwise they are derived from
                    // the rehydrated profile and the remote countries.
                    val paises =
                        if (prefs.getBoolean(key + ".editado.PAIS", false)) leerLista(key + ".paises") else InicioGuiado.paises(rehidratado, local.paises)
                    // The first country in the list becomes the profile's single country value.
                    if (paises.isNotEmpty()) rehidratado = rehidratado.copy(countryOrTerritory = paises.first())
                    val completo = prefs.getBoolean(key + ".completo", false)
                    // A new organization always runs the flow. An existing one runs it only when
                    // configuracionPendiente reports work to do.
                    val iniciado =
                        organizacion == null ||
                            InicioGuiado.configuracionPendiente(
                                perfil = perfil,
                                completo = completo,
                                iniciado = prefs.getBoolean(key + ".iniciado", false),
                                recorridoGuardado = prefs.getString(key + ".recorrido", null),
                                altaPendiente = prefs.getBoolean(key + ".alta_pendiente", false) || repararAlta,
                            )
                    // The logo lookup is a network call, so it is made only when the flow is
                    // active and not yet complete.
                    if (organizacion != null && iniciado && !completo) {
                        logoExistente = remote.tieneLogo(organizacion)
                    }
                    // The step list is empty when the flow is not active. Otherwise it uses the
                    // saved order, silently dropping names that no longer parse, or falls back to
                    // the fields missing from the remote profile.
                    val recorrido =
                        when {
                            !iniciado -> emptyList()
                            prefs.getString(key + ".recorrido", null).isNullOrBlank() -> InicioGuiado.faltantes(perfil)
                            else ->
                                prefs.getString(key + ".recorrido", null)
                                    .orEmpty()
                                    .split(',')
                                    .mapNotNull { runCatching { DatoInicio.valueOf(it) }.getOrNull() }
                        }
                    // Clamped to 0 through the list size. An index equal to the size means every
                    // step was answered, so datoInicial falls back to the first field still
                    // missing from the rehydrated profile, if any.
                    val indice = prefs.getInt(key + ".indice", 0).coerceIn(0, recorrido.size)
                    val datoInicial =
                        recorrido.getOrNull(indice)
                            ?: InicioGuiado.faltantes(rehidratado).firstOrNull()
                    // The answer shown for the current step is chosen in this order: the per-field
                    // draft, then the last typed text if it belongs to this field, then the
                    // profile's current value.
                    val respuesta =
                        datoInicial?.let { dato ->
                            prefs.getString(key + ".borrador." + dato.name, null)
                                ?: if (prefs.getString(key + ".campo", null) == dato.name) {
                                    prefs.getString(key + ".respuesta", "").orEmpty()
                                } else {
                                    InicioGuiado.valor(rehidratado, dato)
                                }
                        }.orEmpty()
                    // El paso del logo solo aparece con todos los datos respondidos, si el logo
                    // aún no existe y no se revisó antes.
                    val logoObligatorio =
                        datoInicial == null && organizacion != null && iniciado && !completo &&
                            !logoExistente && !prefs.getBoolean(key + ".logo_revisado", false)
                    // Tutorial pages 0 to 3 exist only after all data steps and after the logo
                    // step. The value -1 means no tutorial is shown.
                    val tutorial =
                        if (!logoObligatorio && datoInicial == null && organizacion != null && iniciado && !completo) {
                            prefs.getInt(key + ".tutorial", 0).coerceIn(0, 3)
                        } else {
                            -1
                        }
                    // Saving the computed order keeps later loads on the same steps. An empty list
                    // is stored as a blank string, which the next load treats as unsaved and
                    // recomputes.
                    prefs.edit().putString(key + ".recorrido", recorrido.joinToString(",") { it.name }).apply()
                    // The welcome is shown while the flow is active but its started flag has not
                    // been written yet.
                    val bienvenida = iniciado && !completo && !prefs.getBoolean(key + ".iniciado", false)
                    val nueva = organizacion == null
                    val seleccion =
                        if (prefs.contains(key + ".seleccionPaises")) {
                            leerLista(key + ".seleccionPaises")
                        } else {
                            paises
                        }
                    val introduccion = prefs.getInt(key + ".introduccion", 0).coerceIn(0, 1)
                    // The raw remote profile travels with the state because the main thread uses
                    // it to decide whether to close the flow.
                    perfil to
                        InicioGuiadoState(
                            perfil = rehidratado,
                            ocupado = false,
                            nuevaOrganizacion = nueva,
                            paises = paises,
                            bienvenida = bienvenida,
                            tutorial = tutorial,
                            mostrarTutorial = iniciado && !completo,
                            logoPaso = logoObligatorio,
                            respuesta = respuesta,
                            seleccionPaises = seleccion,
                            introduccion = introduccion,
                            recorrido = recorrido,
                            indice = indice,
                            actividadObjetivo = prefs.getString(key + ".ACTIVIDAD_OBJETIVO", null),
                        )
                }
            // Results are applied on the main thread and dropped entirely if the controller was
            // closed in the meantime.
            main.post {
                if (cerrado) return@post
                resultado.onSuccess { (perfil, estadoNuevo) ->
                    // Sin datos pendientes ni tutorial, el inicio se cierra.
                    if (!estadoNuevo.nuevaOrganizacion && !estadoNuevo.mostrarTutorial && InicioGuiado.faltantes(perfil).isEmpty()) {
                        publish(null)
                        // Only forced loads continue on to the next screen. An unforced load
                        // simply hides the flow.
                        if (forzado) abrirPuestos()
                    } else {
                        actualizar(estadoNuevo)
                    }
                }
                resultado.onFailure {
                    fallo(it, "No pude recuperar el contexto de tu organización. Reintenta para continuar.")
                }
            }
        }
    }

    /** Registra si la organización ya tiene un logo. */
    fun logoActualizado(existe: Boolean) {
        logoExistente = existe
    }

    // Records a typed answer without changing the profile. The profile is updated only when the
    // step is left through conservarRespuesta. For example, typing "Acme" on NOMBRE stores
    // campo=NOMBRE, respuesta=Acme and borrador.NOMBRE=Acme. On the PAIS step, the text is split
    // into one country per line.
    fun responder(texto: String) {
        if (estado.ocupado) return
        val dato = InicioGuiado.datoActual(estado) ?: return
        if (dato == DatoInicio.PAIS) {
            seleccionarPaises(texto.split('\n').filter { it.isNotBlank() })
            return
        }
        // The text is truncated to the field's limit before it is stored or shown.
        val limpio = texto.take(InicioGuiado.limite(estado, dato))
        prefs.edit()
            .putString(key + ".campo", dato.name)
            .putString(key + ".respuesta", limpio)
            .putString(key + ".borrador." + dato.name, limpio)
            .apply()
        actualizar(estado.copy(error = null, respuesta = limpio, aviso = null))
    }

    fun seleccionarPaises(values: List<String>) {
        if (estado.ocupado) return
        // Entries are trimmed, blanks dropped, duplicates removed keeping the first one, and the
        // list is capped at 64. For example, [" ES","ES",""] becomes ["ES"].
        val limpios = values.map { it.trim() }.filter { it.isNotBlank() }.distinct().take(64)
        prefs.edit()
            .putString(key + ".seleccionPaises", codificar(limpios))
            .apply()
        actualizar(
            estado.copy(
                error = null,
                aviso = null,
                seleccionPaises = limpios,
                respuesta = limpios.joinToString("\n"),
            ),
        )
    }

    // The checks run in a fixed order: the logo step, then the welcome, then the tutorial, then
    // the current data step. Each earlier branch returns, so only one screen advances per call.
    fun continuar() {
        if (estado.ocupado) return
        // Leaving the logo step records it as reviewed and opens tutorial page 0. A later load
        // will then skip the logo step.
        if (estado.logoPaso && !estado.bienvenida) {
            prefs.edit().putBoolean(key + ".logo_revisado", true).putInt(key + ".tutorial", 0).apply()
            actualizar(estado.copy(logoPaso = false, tutorial = 0))
            return
        }
        if (estado.bienvenida) {
            // The welcome has two pages. Page 0 moves to page 1, and page 1 ends the welcome.
            if (estado.introduccion == 0) {
                prefs.edit().putInt(key + ".introduccion", 1).apply()
                actualizar(estado.copy(introduccion = 1))
                return
            }
            // Tras la introducción comienza el recorrido de datos.
            prefs.edit().putBoolean(key + ".iniciado", true).apply()
            actualizar(estado.copy(bienvenida = false))
            // When nothing is missing and every step is already answered, the save starts at once,
            // with no data screens in between.
            if (InicioGuiado.faltantes(estado.perfil).isEmpty() && estado.indice >= estado.recorrido.size) guardar()
            return
        }
        // Pages 0 to 2 advance. Page 3 marks the flow complete in both the organization prefix and
        // altaKey, which stops cargar from treating the creation as pending again.
        if (estado.tutorial >= 0) {
            if (estado.tutorial < 3) {
                prefs.edit().putInt(key + ".tutorial", estado.tutorial + 1).apply()
                actualizar(estado.copy(tutorial = estado.tutorial + 1))
            } else {
                prefs.edit()
                    .putBoolean(key + ".completo", true)
                    .putBoolean(key + ".alta_pendiente", false)
                    .putBoolean(altaKey + ".completo", true)
                    .apply()
                publish(null)
                abrirPuestos()
            }
            return
        }
        val dato = InicioGuiado.datoActual(estado)
        if (dato != null) {
            // A step with no country selected, or with a blank text answer, does not advance.
            if (dato == DatoInicio.PAIS && estado.seleccionPaises.isEmpty() ||
                dato != DatoInicio.PAIS && estado.respuesta.isBlank()
            ) {
                return
            }
            // The answer is committed into the profile before moving on. mostrarDato may receive
            // an index equal to the list size, which shows no step and an empty answer.
            conservarRespuesta()
            val siguiente = estado.indice + 1
            prefs.edit().putInt(key + ".indice", siguiente).apply()
            mostrarDato(siguiente)
        }
        // This runs after advancing, so estado already holds the new index. The save starts once
        // the index is past the last step and the profile has no missing fields.
        if (estado.indice >= estado.recorrido.size && InicioGuiado.faltantes(estado.perfil).isEmpty()) guardar()
    }

    // Applies the current step's answer to the profile and stores it as edited. The field's base
    // snapshot is stored with it, so guardar can detect remote changes made after the load. For
    // PAIS, the profile value is the first selected country and the full list is saved separately.
    // Blank answers leave everything unchanged.
    private fun conservarRespuesta() {
        val dato = InicioGuiado.datoActual(estado) ?: return
        val valor = if (dato == DatoInicio.PAIS) estado.seleccionPaises.firstOrNull().orEmpty() else estado.respuesta.trim()
        if (valor.isBlank()) return
        val perfil = InicioGuiado.responder(estado.perfil, dato, valor)
        // The target activity is taken from the ACTIVIDAD answer only when creating a new
        // organization. Otherwise the earlier value is kept.
        val actividadDefinida =
            if (estado.nuevaOrganizacion && dato == DatoInicio.ACTIVIDAD) valor else estado.actividadObjetivo
        val editor =
            prefs.edit()
                .putString(key + "." + dato.name, valor)
                .putBoolean(key + ".editado." + dato.name, true)
        actividadDefinida?.let { editor.putString(key + ".ACTIVIDAD_OBJETIVO", it) }
        editor.putString(key + ".base." + dato.name, bases[dato].orEmpty())
        if (dato == DatoInicio.PAIS) editor.putString(key + ".paises", codificar(estado.seleccionPaises))
        editor.apply()
        actualizar(
            estado.copy(
                perfil = perfil,
                aviso = null,
                paises = if (dato == DatoInicio.PAIS) estado.seleccionPaises else estado.paises,
                actividadObjetivo = actividadDefinida,
            ),
        )
    }

    // Shows the step at the given index and leaves the tutorial and logo screens. The saved
    // country selection is used only on the PAIS step. Other steps get the current country list.
    private fun mostrarDato(indice: Int) {
        val dato = estado.recorrido.getOrNull(indice)
        actualizar(
            estado.copy(
                error = null,
                tutorial = -1,
                logoPaso = false,
                indice = indice,
                respuesta = dato?.let { prefs.getString(key + ".borrador." + it.name, null) ?: InicioGuiado.valor(estado.perfil, it) }.orEmpty(),
                seleccionPaises =
                    if (dato == DatoInicio.PAIS && prefs.contains(key + ".seleccionPaises")) {
                        leerLista(key + ".seleccionPaises")
                    } else {
                        estado.paises
                    },
            ),
        )
    }

    // Steps back through the screens in reverse: logo step to the last data step, welcome page 1
    // to page 0, tutorial pages down to 0, then from page 0 to the logo step or the last data
    // step, then to earlier data steps, and from the first step back to the welcome.
    fun retroceder() {
        if (estado.ocupado) return
        if (estado.logoPaso && estado.recorrido.isNotEmpty()) {
            mostrarDato(estado.recorrido.lastIndex)
        } else when {
            estado.bienvenida -> {
                prefs.edit().putInt(key + ".introduccion", 0).apply()
                actualizar(estado.copy(introduccion = 0))
            }
            estado.tutorial > 0 -> {
                prefs.edit().putInt(key + ".tutorial", estado.tutorial - 1).apply()
                actualizar(estado.copy(tutorial = estado.tutorial - 1))
            }
            // Returning to the logo step is not saved, so logo_revisado stays set and a reload
            // goes straight to the tutorial.
            estado.tutorial == 0 && !logoExistente -> {
                actualizar(estado.copy(tutorial = -1, logoPaso = true))
            }
            estado.tutorial == 0 && estado.recorrido.isNotEmpty() -> {
                mostrarDato(estado.recorrido.lastIndex)
            }
            estado.indice > 0 -> {
                // Keeps the answer of the step being left before the index moves back.
                conservarRespuesta()
                prefs.edit().putInt(key + ".indice", estado.indice - 1).apply()
                mostrarDato(estado.indice - 1)
            }
            else -> {
                conservarRespuesta()
                // Retroceder desde el primer dato vuelve a la bienvenida.
                prefs.edit().putBoolean(key + ".iniciado", false).putInt(key + ".introduccion", 1).apply()
                actualizar(estado.copy(bienvenida = true, tutorial = -1, introduccion = 1))
            }
        }
    }

    fun salir() {
        // The answer is kept only when a data step is on screen. The welcome and tutorial screens
        // have no answer to keep.
        if (!estado.ocupado && !estado.bienvenida && estado.tutorial < 0) conservarRespuesta()
        // Escritura síncrona de las preferencias antes de abandonar el inicio.
        prefs.edit().commit()
        publish(null)
    }

    // Reads the profile and target organization on the main thread before handing the work to the
    // executor. When there is no organization, the save becomes a creation instead.
    private fun guardar() {
        val registro = InicioGuiado.paraGuardar(estado.perfil)
        val objetivo = org
        actualizar(estado.copy(ocupado = true, error = null))
        executor.execute {
            if (objetivo == null) {
                crearOrganizacion(registro)
                return@execute
            }
            val resultado =
                runCatching {
                    // Se relee el perfil remoto antes de escribir para detectar cambios que
                    // el borrador local no conocía.
                    val actual = remote.perfilConPaises(objetivo) ?: PerfilOrganizacionConPaises(InicioGuiado.vacio(nombre), emptyList())
                    var final = actual.perfil
                    // Only edited fields are checked. The remote value must still equal the base,
                    // meaning it is unchanged since load, or equal the local value, meaning it
                    // holds the same change. Example: base "Acme", local "Acme Ltd" and remote
                    // "Acme" passes and writes "Acme Ltd". A remote value of "Acme SA" throws
                    // instead, and fallo shows the save error.
                    listOf(DatoInicio.NOMBRE, DatoInicio.ACTIVIDAD, DatoInicio.PROPOSITO).forEach { dato ->
                        if (!prefs.getBoolean(key + ".editado." + dato.name, false)) return@forEach
                        val remoto = InicioGuiado.valor(actual.perfil, dato)
                        val local = InicioGuiado.valor(registro, dato)
                        val base = bases[dato].orEmpty()
                        check(remoto == base || remoto == local) { "organization_context_conflict" }
                        if (local.isNotBlank()) final = InicioGuiado.responder(final, dato, local)
                    }
                    // Countries follow the same rule. The remote list's encoding must match the
                    // base, or the remote list must equal the local one. Because encodings are
                    // compared as strings, the order of the countries matters.
                    val paises =
                        if (prefs.getBoolean(key + ".editado.PAIS", false)) {
                            check(codificar(actual.paises) == bases[DatoInicio.PAIS] || actual.paises == estado.paises) {
                                "organization_context_conflict"
                            }
                            estado.paises
                        } else {
                            actual.paises
                        }
                    val registroFinal = InicioGuiado.paraGuardar(final.copy(countryOrTerritory = paises.firstOrNull()))
                    val guardado = PerfilOrganizacionConPaises(registroFinal, paises)
                    // No remote write is made when the merged result equals what the remote
                    // already has.
                    if (guardado != actual) remote.guardarConPaises(objetivo, guardado)
                    guardado
                }
            main.post {
                if (cerrado) return@post
                resultado
                    .onSuccess { contextoGuardado(it.perfil, it.paises) }
                    .onFailure {
                        fallo(
                            it,
                            "No pude guardar el contexto. Tus respuestas siguen aquí; pulsa Reintentar para continuar.",
                        )
                    }
            }
        }
    }

    // Runs on the executor thread. Reusing a stored requestId means retries of a failed creation
    // send the same id, and the id is removed only after the creation succeeds.
    private fun crearOrganizacion(perfil: OrganizationProfile) {
        val resultado =
            runCatching {
                val requestId = prefs.getString(altaKey + ".requestId", null) ?: UUID.randomUUID().toString()
                // El requestId y las respuestas se guardan antes del alta para poder reintentarla.
                val editor = prefs.edit().putString(altaKey + ".requestId", requestId)
                // The answers are copied into the altaKey prefix alongside the requestId.
                respuestas(perfil).forEach { (dato, valor) -> editor.putString(altaKey + "." + dato.name, valor) }
                // Uses a synchronous commit so the requestId and answers are on disk before the
                // network call. A failed write aborts the creation.
                check(editor.commit()) { "inicio_local_save_failed" }
                // Fails before the network call if the session has already ended.
                comprobarUsuario()
                prefs.edit().putString(altaKey + ".paises", codificar(estado.paises)).commit()
                val actividadObjetivo =
                    estado.actividadObjetivo
                        ?: prefs.getString(altaKey + ".ACTIVIDAD_OBJETIVO", null)
                val created = remote.crearConPaises(requestId, PerfilOrganizacionConPaises(perfil, estado.paises), actividadObjetivo)
                // Prepares the new organization's prefix as started, with a creation pending,
                // tutorial page 0, and the index at the end of the steps, so a later load resumes
                // after the data steps. The organization id under altaKey is what cargar uses to
                // recognize this pending creation.
                val nuevaClave = InicioGuiado.clave(subject, created.id.value)
                check(
                    prefs.edit()
                        .putBoolean(nuevaClave + ".iniciado", true)
                        .putBoolean(nuevaClave + ".alta_pendiente", true)
                        .putString(altaKey + ".organizacionId", created.id.value)
                        .putInt(nuevaClave + ".tutorial", 0)
                        .putString(nuevaClave + ".recorrido", estado.recorrido.joinToString(",") { it.name })
                        .putInt(nuevaClave + ".indice", estado.recorrido.size)
                        .commit(),
                )
                // Shares the lock with close. Either the controller is already closed and this
                // throws, or the session with the new selected organization is saved before close
                // can finish.
                val nueva = synchronized(sessionGuard) {
                    check(!cerrado) { "inicio_cancelled" }
                    comprobarUsuario()
                        .copy(selectedOrganizationId = created.id, selectedOrganizationName = created.name)
                        .also(scopedStore::save)
                }
                prefs.edit().remove(altaKey + ".requestId").apply()
                nueva to created
            }
        main.post {
            if (cerrado) return@post
            resultado
                .onSuccess { (nueva, creada) ->
                    org = creada.id
                    nombre = creada.name
                    key = InicioGuiado.clave(subject, creada.id.value)
                    organizationReady(nueva, creada)
                    contextoGuardado(perfil.copy(organizationName = creada.name), estado.paises)
                }.onFailure { failure ->
                    when (failure.message) {
                        "inicio_ya_completado" -> reloadOrganizations()
                        "organization_name_in_use" -> {
                            // With no organization, key uses the same arguments as altaKey. The
                            // duplicate name is cleared from the saved answers and put back as the
                            // typed answer, and the profile name is blanked so the user can enter
                            // a new one.
                            prefs.edit().remove(altaKey + ".NOMBRE")
                                .putString(altaKey + ".campo", DatoInicio.NOMBRE.name)
                                .putString(altaKey + ".respuesta", perfil.organizationName)
                                .apply()
                            actualizar(
                                estado.copy(
                                    ocupado = false,
                                    perfil = perfil.copy(organizationName = ""),
                                    respuesta = perfil.organizationName,
                                    aviso = "Ya tienes una organización con ese nombre. Escribe otro nombre para distinguirlas.",
                                ),
                            )
                        }
                        else ->
                            fallo(
                                failure,
                                "No pude terminar de crear tu organización. Tus respuestas están guardadas en este dispositivo; pulsa Reintentar para continuar.",
                            )
                    }
                }
        }
    }

    /** Invalida al salir o cerrar sesión mientras una operación de red todavía está abierta. */
    private fun comprobarUsuario(): SessionSnapshot = checkNotNull(scopedStore.load()) { "h03_session_required" }

    // Null optional fields become empty strings before they are stored under altaKey.
    private fun respuestas(perfil: OrganizationProfile): Map<DatoInicio, String> =
        mapOf(
            DatoInicio.NOMBRE to perfil.organizationName,
            DatoInicio.PROPOSITO to perfil.generalPurpose.orEmpty(),
            DatoInicio.ACTIVIDAD to perfil.primaryActivity,
            DatoInicio.PAIS to perfil.countryOrTerritory.orEmpty(),
        )

    // After a successful save, resets each base to the saved values and removes every draft, edit
    // flag and saved selection from the prefix. It then shows the logo step or tutorial page 0, or
    // closes the flow and opens puestos when no tutorial is due.
    private fun contextoGuardado(
        guardado: OrganizationProfile,
        paises: List<String>,
    ) {
        DatoInicio.entries.forEach { dato ->
            bases[dato] = if (dato == DatoInicio.PAIS) codificar(paises) else InicioGuiado.valor(guardado, dato)
        }
        prefs.edit().apply {
            DatoInicio.entries.forEach { dato ->
                remove(key + "." + dato.name)
                remove(key + ".borrador." + dato.name)
                remove(key + ".editado." + dato.name)
                remove(key + ".base." + dato.name)
            }
            remove(key + ".campo")
            remove(key + ".respuesta")
            remove(key + ".seleccionPaises")
            remove(key + ".paises")
            putInt(key + ".tutorial", 0)
        }.apply()
        // The logo step is skipped when the logo already exists or was reviewed before.
        val logoRevisado = logoExistente || prefs.getBoolean(key + ".logo_revisado", false)
        if (estado.mostrarTutorial) {
            actualizar(
                estado.copy(
                    perfil = guardado,
                    paises = paises,
                    seleccionPaises = paises,
                    ocupado = false,
                    bienvenida = false,
                    nuevaOrganizacion = false,
                    tutorial = if (logoRevisado) 0 else -1,
                    logoPaso = !logoRevisado,
                ),
            )
        } else {
            publish(null)
            abrirPuestos()
        }
    }

    private fun actualizar(nuevo: InicioGuiadoState) {
        // Updates after close are dropped, so late results never reach publish.
        if (cerrado) return
        estado = nuevo
        publish(nuevo)
    }

    // Encodes the list as a JSON array string. guardar compares these strings directly, so order
    // and spelling must match for two lists to count as equal.
    private fun codificar(values: List<String>) = JSONArray(values).toString()

    // A missing key parses as an empty array, and malformed JSON also yields an empty list.
    private fun leerLista(clave: String) =
        runCatching {
            val array = JSONArray(prefs.getString(clave, "[]"))
            (0 until array.length()).map(array::getString)
        }.getOrDefault(emptyList())

    // Chooses the outcome by the exception's message. A missing session or an HTTP 401 hides the
    // flow and asks for login. Any other failure clears the busy state and shows the message,
    // keeping the user's answers on screen.
    private fun fallo(
        error: Throwable,
        mensaje: String,
    ) {
        when (error.message) {
            "h03_session_required",
            "http_status_401",
            -> {
                publish(null)
                loginRequired()
            }
            else ->
                actualizar(
                    estado.copy(ocupado = false, error = mensaje),
                )
        }
    }

    // Sets the flag under the lock, then stops the executor. Queued tasks are discarded and a
    // running task is interrupted, while results already posted to the main thread are dropped by
    // their cerrado check.
    fun close() {
        synchronized(sessionGuard) { cerrado = true }
        executor.shutdownNow()
    }
}
