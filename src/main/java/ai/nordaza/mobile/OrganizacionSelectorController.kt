/*
 * Drives an organization picker: it loads the user's organizations, lets them create one, and
 * hands the chosen or created organization to callbacks. Every state change goes through publish,
 * which drops it after close or once the stored session no longer matches the subject and
 * organization captured at construction. Network calls run on one background thread, and their
 * results are posted back to the main looper. There a generation counter discards any result that
 * a newer load, create or close has superseded. A create attempt is written to a recovery journal
 * before its request, so a lost response can be reconciled against the list on a later load.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.Organization
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

internal class OrganizacionSelectorController(
    activity: Context,
    initialSnapshot: SessionSnapshot,
    publish: (OrganizacionSelectorState) -> Unit,
    private val didSelect: (Organization, List<Organization>) -> Unit,
    private val loginRequired: () -> Unit = {},
    repository: OrganizacionSelectorRepository? = null,
    journal: OrganizacionAltaJournal? = null,
    private val didCreate: ((Organization, List<Organization>) -> Unit)? = null
) {
    // Keeps the constructor callback, because inside methods the name publish refers to the gated
    // private method below.
    private val publicar = publish
    private val store = SecureSessionStore(activity.applicationContext)
    private val subject = initialSnapshot.session.subject
    private val selectedId = initialSnapshot.selectedOrganizationId
    @Volatile
    private var closed = false
    private val guard = Any()
    // Token refresh sees the store through this wrapper, which is given active and the same guard
    // that close locks.
    private val scopedStore = InicioSesionProtegida(store, subject, ::active, guard)
    private val token = RestoreAccessToken(
        scopedStore,
        HttpRefreshTokenAdapter(subject),
        { System.currentTimeMillis() / 1_000L }
    )
    var state = OrganizacionSelectorState(actualId = selectedId?.value)
        private set
    private val remote = repository ?: HttpOrganizacionSelectorRepository({ token() })
    private val recovery = journal ?: OrganizacionAltaRecovery(activity.applicationContext, subject)
    private var loadedJournal = false
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // Each load or create takes a new value, and close bumps it too; a posted result is applied
    // only while its captured value still equals this.
    private var generation = 0L

    // The controller only acts while the stored session still matches the subject and organization it was opened with.
    private fun active(): Boolean {
        if (closed) return false
        val current = store.load() ?: return false
        return current.session.subject == subject && current.selectedOrganizationId == selectedId
    }

    private fun publish(value: OrganizacionSelectorState) {
        if (active()) {
            state = value
            publicar(value)
        }
    }

    fun cargar() {
        if (!active() || state.ocupada) return
        // The journal is read once per controller. A failed read leaves loadedJournal false, so
        // reintentar tries again, and no list request starts.
        if (!loadedJournal) {
            val previous = try {
                recovery.leer()
            } catch (e: Exception) {
                publish(
                    state.copy(
                        error = "No se pudo recuperar el intento guardado en este dispositivo. Reintenta para conservarlo."
                    )
                )
                return
            }
            loadedJournal = true
            // Assigned directly rather than published, because the publish below emits these
            // fields together with cargando.
            state = state.copy(
                formulario = previous != null,
                nombre = previous?.nombre.orEmpty(),
                pendiente = previous
            )
        }
        val attempt = ++generation
        publish(state.copy(cargando = true, error = null, puedeReintentarAlta = false))
        executor.execute {
            val result = runCatching {
                // Throws inside runCatching, so a closed or switched session never reaches the
                // network.
                check(active())
                remote.listar()
            }
            main.post {
                if (!active() || attempt != generation) return@post
                result
                    .onSuccess { organizaciones ->
                        val encontrada = state.pendiente?.let {
                            // A pending attempt whose name now appears among the user's own
                            // organizations means the earlier create most likely reached the
                            // server.
                            OrganizacionNombre.propiaConNombre(organizaciones, it.nombre)
                        }
                        publish(
                            state.copy(
                                organizaciones = organizaciones,
                                cargando = false,
                                inventarioCargado = true,
                                formulario = state.formulario || state.pendiente != null,
                                encontrada = encontrada,
                                puedeReintentarAlta = state.pendiente != null && encontrada == null,
                                error = null,
                                aviso = when {
                                    encontrada != null -> "Encontramos una organización tuya con ese nombre. Puedes seleccionarla para continuar."
                                    state.pendiente != null -> "La organización aún no aparece en tu lista. Puedes reintentar su creación."
                                    else -> null
                                }
                            )
                        )
                    }
                    .onFailure { error -> fail(error, loading = true) }
            }
        }
    }

    fun nueva() {
        // Blocked while an attempt is pending, so its journaled name cannot be replaced.
        if (!state.ocupada && state.pendiente == null) {
            publish(
                state.copy(
                    formulario = true,
                    nombre = "",
                    encontrada = null,
                    error = null,
                    aviso = null
                )
            )
        }
    }

    fun editarNombre(value: String) {
        if (!state.ocupada && state.pendiente == null) {
            publish(
                state.copy(
                    nombre = value.take(255),
                    encontrada = null,
                    error = null,
                    aviso = null
                )
            )
        }
    }

    fun cancelarCreacion() {
        if (!state.ocupada) {
            publish(state.copy(formulario = false, error = null))
        }
    }

    fun reintentar() {
        cargar()
    }

    fun crear() {
        if (!active() || state.ocupada || !state.inventarioCargado) return
        // An unconfirmed pending attempt is reloaded instead of resent. For example, after an
        // ambiguous failure puedeReintentarAlta is false, so crear calls cargar. If the list lacks
        // the name, the flag turns true and the next crear resends.
        if (state.pendiente != null && !state.puedeReintentarAlta) {
            cargar()
            return
        }
        // A pending attempt's name wins over the text field.
        val nombre = state.pendiente?.nombre ?: OrganizacionNombre.visible(state.nombre)
        if (nombre.isBlank() || nombre.length > 255) {
            publish(state.copy(error = "Escribe el nombre de la organización."))
            return
        }
        // Existing name: the user is pointed at it and no request is made.
        val existente = OrganizacionNombre.propiaConNombre(state.organizaciones, nombre)
        if (existente != null) {
            publish(
                state.copy(
                    encontrada = existente,
                    error = null,
                    aviso = "Ya tienes una organización con ese nombre. Selecciónala o escribe un nombre distinto."
                )
            )
            return
        }
        val pendiente = OrganizacionAltaPendiente(nombre)
        // Journaled before the request. If saving fails, nothing is sent.
        try {
            recovery.guardar(pendiente)
        } catch (e: Exception) {
            publish(
                state.copy(
                    error = "No se pudo conservar el intento en este dispositivo. Vuelve a intentarlo."
                )
            )
            return
        }
        val attempt = ++generation
        publish(
            state.copy(
                nombre = nombre,
                creando = true,
                pendiente = pendiente,
                puedeReintentarAlta = false,
                error = null,
                aviso = null
            )
        )
        executor.execute {
            val result = runCatching {
                check(active())
                remote.crear(nombre)
            }
            main.post {
                if (!active() || attempt != generation) return@post
                result
                    .onSuccess { organizacion ->
                        runCatching { recovery.limpiar() }
                        publish(
                            state.copy(
                                organizaciones = state.organizaciones
                                    .filterNot { it.organizacion.id == organizacion.id } +
                                    OrganizacionOpcion(organizacion, administradora = true),
                                creando = false,
                                pendiente = null
                            )
                        )
                        // Re-checks active because the publish above may have been dropped.
                        // didCreate falls back to didSelect.
                        if (active()) (didCreate ?: didSelect)(
                            organizacion,
                            state.organizaciones.map(OrganizacionOpcion::organizacion)
                        )
                    }
                    .onFailure { error -> fail(error, loading = false) }
            }
        }
    }

    fun seleccionar(organization: Organization) {
        if (active() && !state.ocupada && state.organizaciones.any { it.organizacion == organization }) {
            // Picking the organization matched to the pending name settles that attempt.
            if (state.encontrada?.id == organization.id) {
                runCatching { recovery.limpiar() }
            }
            didSelect(organization, state.organizaciones.map(OrganizacionOpcion::organizacion))
        }
    }

    private fun fail(error: Throwable, loading: Boolean) {
        val status = (error as? CapturaHttpException)?.status
        // Client errors are final, except auth, timeout and rate limiting; a 409 keeps the pending attempt.
        val definitive = status != null && status in 400..499 &&
            status !in setOf(401, 403, 408, 429)
        val ambiguousConflict = status == 409
        // Only a definitive create failure other than 409 clears the journal; load failures never
        // do.
        if (!loading && definitive && !ambiguousConflict) {
            runCatching { recovery.limpiar() }
        }
        // The branch order puts session messages ahead of load and create ones.
        val mensaje = when {
            status == 401 || error.message == "h03_session_required" ->
                "Inicia sesión para continuar. Conservamos tu intento."
            loading -> "No pudimos consultar tus organizaciones. Reintenta para recuperar la lista."
            status == 403 -> "No tienes permiso para crear esta organización. Conservamos tu intento."
            definitive && !ambiguousConflict -> "No pudimos crear la organización. Revisa el nombre y vuelve a intentarlo."
            else -> "No pudimos comprobar si la organización quedó creada. Reintenta para consultar tu lista antes de crear otra."
        }
        publish(
            state.copy(
                cargando = false,
                creando = false,
                pendiente = if (loading || !definitive || ambiguousConflict) state.pendiente else null,
                puedeReintentarAlta = false,
                error = mensaje
            )
        )
        // Called after publish, so the error message is already shown.
        if (status == 401 || error.message == "h03_session_required") loginRequired()
    }

    fun close() {
        // Changed under guard, so they cannot interleave with work the wrapped store does under
        // the same lock. The generation bump voids any result already posted.
        synchronized(guard) {
            closed = true
            generation++
        }
        // Interrupts a running request and rejects later execute calls.
        executor.shutdownNow()
    }
}
