/*
 * Loads one process's interview results on the executor and holds the screen state, calling
 * publish after each visible change. Each abrir bumps generation, and background tasks compare
 * their token with it, so results from an earlier abrir or after cerrar are dropped. expandir
 * toggles one candidate's detail row, fetching its structured interview once and caching it in
 * detalles. Failures become user-facing messages and are also passed to login.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.util.concurrent.Executor

class ResultadosEntrevistaController(
    private val repository: ProcesosRepository,
    private val executor: Executor,
    private val active: () -> Boolean,
    private val publish: () -> Unit,
    private val login: (Throwable) -> Unit,
) {
    /**
     * Null before abrir and after cerrar; both the caller and executor tasks write it, always
     * assigning a whole new value.
     */
    @Volatile var state: EstadoResultadosEntrevistas? = null
        private set

    // Background results are applied only while their token still matches the current generation.
    @Volatile private var generation = 0L

    fun abrir(proceso: String) {
        if (!active()) return
        // Bumping first makes any load still running for an earlier abrir discard its result.
        val token = ++generation
        state = EstadoResultadosEntrevistas(procesoId = proceso)
        publish()
        executor.execute {
            // Skips the fetch entirely if abrir or cerrar ran again before the task started.
            if (!active() || token != generation) return@execute
            try {
                val resultados = repository.resultadosEntrevistas(proceso)
                // A response for another process throws here and ends as the generic error
                // message.
                require(resultados.procesoId == proceso)
                if (active() && token == generation) {
                    state = EstadoResultadosEntrevistas(procesoId = proceso, cargando = false, resultados = resultados)
                }
            } catch (error: Exception) {
                if (active() && token == generation) {
                    state = EstadoResultadosEntrevistas(
                        procesoId = proceso,
                        cargando = false,
                        error = when ((error as? CapturaHttpException)?.status) {
                            401 -> "Tu sesi\u00f3n venci\u00f3. Inicia sesi\u00f3n para consultar los resultados."
                            403, 404 -> "No tienes acceso a los resultados de este proceso."
                            else -> "No pudimos cargar los resultados. Vuelve a intentarlo."
                        },
                    )
                    login(error)
                }
            }
            // Publishes once after either branch, and not at all if the load went stale.
            if (active() && token == generation) publish()
        }
    }

    fun reintentar() {
        state?.let { abrir(it.procesoId) }
    }

    fun expandir(aplicacion: String) {
        val actual = state ?: return
        // Returns while loading or when aplicacion is not a loaded candidate; the != false check
        // also returns when resultados is null.
        if (!active() || actual.cargando || actual.resultados?.candidatos?.none { it.aplicacionId == aplicacion } != false) return
        // Tapping the open row collapses it, unless its detail failed, in which case the tap
        // retries.
        if (actual.expandido == aplicacion && actual.errorDetalle == null) {
            state = actual.copy(expandido = null)
            publish()
            return
        }
        // Keeps the current generation, so only abrir or cerrar invalidate this fetch.
        val token = generation
        // A cached detail is shown without fetching and without a loading marker.
        val omitirCache = aplicacion in actual.detalles
        state = actual.copy(expandido = aplicacion, cargandoDetalle = aplicacion.takeUnless { omitirCache }, errorDetalle = null)
        publish()
        if (omitirCache) return
        executor.execute {
            if (!active() || token != generation) return@execute
            try {
                val detalle = repository.entrevistaEstructurada(actual.procesoId, aplicacion)
                require(detalle.procesoId == actual.procesoId && detalle.aplicacionId == aplicacion)
                if (active() && token == generation) {
                    // Copies the latest state rather than actual, keeping changes made during the
                    // fetch.
                    state = state?.let {
                        // Clears cargandoDetalle only if it still names this aplicacion, so a
                        // newer expansion keeps its marker.
                        it.copy(
                            detalles = it.detalles + (aplicacion to detalle),
                            cargandoDetalle = it.cargandoDetalle.takeUnless { loading -> loading == aplicacion },
                        )
                    }
                }
            } catch (error: Exception) {
                if (active() && token == generation) {
                    state?.let {
                        state = it.copy(
                            cargandoDetalle = it.cargandoDetalle.takeUnless { loading -> loading == aplicacion },
                            errorDetalle = if (it.expandido == aplicacion) {
                                "No pudimos cargar el reporte de esta entrevista. Vuelve a intentarlo."
                            } else {
                                // The error is set only if this row is still expanded; otherwise
                                // the existing one stays.
                                it.errorDetalle
                            },
                        )
                        login(error)
                    }
                }
            }
            if (active() && token == generation) publish()
        }
    }

    fun cerrar() {
        // Invalidates every pending abrir and expandir task before clearing state.
        ++generation
        state = null
        publish()
    }
}
