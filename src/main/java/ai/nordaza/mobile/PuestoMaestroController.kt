/*
 * Ties the puesto maestro coordinator to one session subject and selected organization, running
 * network actions on one background thread. Load, create and retry report the loading state
 * immediately, then deliver a final state only if the controller is open and the stored session
 * keeps the same subject and organization. A successful action also refreshes the position list
 * and computes, per position, whether a vacancy may be created. Show, select, deploy and edit
 * calls run on the caller's thread.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.HttpOperationsRepository
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.SessionSnapshot

import android.content.Context

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Ejecuta las acciones del coordinador de puesto maestro en segundo plano para la
// sesión y organización seleccionadas.
internal class PuestoMaestroController(
    context: Context,
    snapshot: SessionSnapshot,
) {
    private val appContext = context.applicationContext
    private val subject = snapshot.session.subject
    /**
     * Queued actions run one at a time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Volatile so the worker thread sees close() from another thread; checked before queueing and
     * twice inside each task.
     */
    @Volatile private var closed = false
    private val store = SecureSessionStore(context.applicationContext)
    /**
     * Construction throws with ORGANIZATION_REQUIRED when the snapshot lacks a selected
     * organization id or name.
     */
    private val organizationId = checkNotNull(snapshot.selectedOrganizationId) {
        ORGANIZATION_REQUIRED
    }
    private val organizationName = checkNotNull(snapshot.selectedOrganizationName) {
        ORGANIZATION_REQUIRED
    }
    private val creationBusy = AtomicBoolean(false)
    // Persiste el intento de creación (id y nombre) por organización para sobrevivir a reinicios.
    private val creationPreferences = context.applicationContext.getSharedPreferences(
        "nordaza_master_creation",
        Context.MODE_PRIVATE,
    )
    private val creationKey = organizationId.value
    /**
     * Keys are "<organizationId>.id" and "<organizationId>.name", and both must exist to restore
     * an attempt. A failed commit throws before idFor updates its cached attempt.
     */
    private val attempts = PuestoCreationAttempts(
        read = {
            val id = creationPreferences.getString("$creationKey.id", null)
            val name = creationPreferences.getString("$creationKey.name", null)
            if (id == null || name == null) null else PuestoCreationAttempt(name, id)
        },
        write = {
            if (!creationPreferences.edit()
                    .putString("$creationKey.id", it?.id)
                    .putString("$creationKey.name", it?.nombre)
                    .commit()
            ) throw IllegalStateException("puesto_creation_recovery_failed")
        },
    )
    /**
     * The clock is given in epoch seconds.
     */
    private val accessToken = RestoreAccessToken(
        store,
        HttpRefreshTokenAdapter(snapshot.session.subject),
    ) { System.currentTimeMillis() / 1000 }
    private val coordinator = PuestoMaestroCoordinator(
        organizationId,
        organizationName,
        HttpOperationsRepository(accessToken = accessToken::invoke),
        attempts,
    )

    fun load(completed: (PuestoMaestroState) -> Unit) {
        execute(completed) { coordinator.load() }
    }

    fun create(name: String, completed: (PuestoMaestroState) -> Unit) {
        // A create issued while another is running returns without calling completed, not even
        // with the loading state.
        if (!creationBusy.compareAndSet(false, true)) return
        execute(completed) {
            try {
                coordinator.create(name)
            } finally {
                // Cleared when the coordinator call ends, before the vacancy refresh, so a further
                // create can queue behind it.
                creationBusy.set(false)
            }
        }
    }

    fun retry(completed: (PuestoMaestroState) -> Unit) {
        execute(completed) { coordinator.retry() }
    }

    fun showList(): PuestoMaestroState {
        return coordinator.showList()
    }

    fun showCreate(): PuestoMaestroState {
        return coordinator.showCreate()
    }

    fun select(puesto: PuestoMaestro): PuestoMaestroState {
        return coordinator.select(puesto)
    }

    fun desplegar(puesto: PuestoMaestro): PuestoMaestroState {
        return coordinator.desplegar(puesto)
    }

    fun editar(): PuestoMaestroState {
        return coordinator.editar()
    }

    private fun execute(
        completed: (PuestoMaestroState) -> Unit,
        action: () -> PuestoMaestroState,
    ) {
        if (closed) return
        // The loading state is delivered on the caller's thread; final states arrive on the
        // executor thread.
        completed(coordinator.loading())
        executor.execute {
            val result = action()
            // Solo continúa si la sesión y la organización siguen siendo las mismas.
            val current = store.load()
            if (closed) return@execute
            if (
                current?.session?.subject != subject ||
                current?.selectedOrganizationId != organizationId
            ) return@execute
            // Only a result without errorCause triggers the refresh; any exception there gives
            // null, which becomes an empty map.
            val authority = if (result.errorCause == null) {
                runCatching {
                    val vacantes =
                        HttpVacanteRepository(organizationId.value, accessToken::invoke).puestos()
                    coordinator.puestosActuales(
                        vacantes.map {
                            PuestoMaestro(PuestoId(it.puestoId), organizationId, it.nombre)
                        },
                    )
                    vacantes
                        .associate {
                            // True only when the server allows a vacancy and no capture for this
                            // position and subject is pending recovery, e.g. puedeCrearVacante
                            // true with a recovered capture gives false.
                            PuestoId(it.puestoId) to (
                                it.puedeCrearVacante &&
                                    CapturaPuestoRecovery(
                                        appContext,
                                        organizationId.value,
                                        it.puestoId,
                                        subject,
                                    ).recuperar() == null
                                )
                        }
                }.getOrNull()
            } else {
                null
            }
            if (closed) return@execute
            // Reloaded because the session may change during network calls; if it did, no final
            // state is delivered.
            val latest = store.load()
            if (
                latest?.session?.subject == subject &&
                latest?.selectedOrganizationId == organizationId
            ) {
                completed(coordinator.estadosDescripcion(authority.orEmpty()))
            }
        }
    }

    fun close() {
        closed = true
        // Interrupts the running task and discards queued ones.
        executor.shutdownNow()
    }

    internal companion object {
        const val ORGANIZATION_REQUIRED = "h04_organization_required"
    }
}
