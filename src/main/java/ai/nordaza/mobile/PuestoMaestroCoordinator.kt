/*
 * Holds one immutable PuestoMaestroState and replaces it through update, returning each new
 * snapshot to the caller. Navigation methods only copy fields, while load and create call the
 * injected functions and map a Success, a Rejected result or a thrown exception into puestos,
 * busy, errorCause and loginRequired. The expected order is loading() to set busy, then load() or
 * create(), whose every outcome sets busy back to false. The internal constructor builds those
 * functions from ListPuestosMaestros and CreatePuestoMaestro over a repository.
 */
package ai.nordaza.mobile

import ai.nordaza.application.CreatePuestoMaestro
import ai.nordaza.application.ListPuestosMaestros
import ai.nordaza.application.PuestoMaestroIdGenerator
import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro

class PuestoMaestroCoordinator(
    organizationName: String,
    private val loadAction: () -> DomainResult<List<PuestoMaestro>>,
    private val createAction: (String) -> DomainResult<PuestoMaestro>,
    private val creationCompleted: () -> Unit = {},
) {
    // Readable by callers, but assigned only inside update.
    var state: PuestoMaestroState = PuestoMaestroState(organizationName); private set

    internal constructor(
        organizationId: OrganizationId,
        organizationName: String,
        repository: OperationsRepository,
        attempts: PuestoCreationAttempts = PuestoCreationAttempts(),
    ) : this(
        organizationName,
        { ListPuestosMaestros(repository)(organizationId, organizationId) },
        { nombre ->
            CreatePuestoMaestro(repository, object : PuestoMaestroIdGenerator {
                // Each id request goes to attempts.idFor with the entered name, and
                // attempts.completed becomes creationCompleted.
                override fun next(): PuestoId = attempts.idFor(nombre)
            })(organizationId, nombre)
        },
        attempts::completed,
    )

    fun loading(): PuestoMaestroState =
        update(state.copy(busy = true, notice = null, errorCause = null, loginRequired = false))

    fun estadosDescripcion(estados: Map<PuestoId, Boolean>): PuestoMaestroState =
        update(state.copy(descripcionLista = estados))

    fun puestosActuales(puestos: List<PuestoMaestro>): PuestoMaestroState =
        update(state.copy(puestos = puestos))

    fun showList(): PuestoMaestroState = update(
        state.copy(
            selected = null,
            screen = PuestoMaestroScreen.LIST,
            notice = null,
        ),
    )

    fun showCreate(): PuestoMaestroState = update(
        state.copy(
            selected = null,
            screen = PuestoMaestroScreen.CREATE,
            notice = null,
            errorCause = null,
        ),
    )

    fun select(puesto: PuestoMaestro): PuestoMaestroState = update(
        state.copy(
            selected = puesto,
            screen = PuestoMaestroScreen.DETAIL,
            notice = null,
        ),
    )

    fun desplegar(puesto: PuestoMaestro): PuestoMaestroState = update(
        state.copy(
            desplegado = if (state.desplegado == puesto.puestoId) null else puesto.puestoId,
            notice = null,
        ),
    )

    fun editar(): PuestoMaestroState {
        // If nothing is expanded or the expanded id is no longer in puestos, the current state is
        // returned without calling update.
        val puesto = state.puestos.firstOrNull { it.puestoId == state.desplegado }
            ?: return state
        return update(
            state.copy(
                selected = puesto,
                screen = PuestoMaestroScreen.DETAIL,
                notice = null,
                errorCause = null,
            ),
        )
    }

    // runCatching turns any thrown exception into failed(). A Rejected result keeps the previous
    // puestos and only records the cause.
    fun load(): PuestoMaestroState = runCatching {
        when (val result = loadAction()) {
            is DomainResult.Success -> update(
                state.copy(
                    puestos = result.value,
                    busy = false,
                    errorCause = null,
                    loginRequired = false,
                ),
            )

            is DomainResult.Rejected -> rejected(result.reason)
        }
    }.getOrElse(::failed)

    // The comparison trims the input, so " Caja " matches a selected "Caja", but createAction
    // receives the name untrimmed.
    fun create(name: String): PuestoMaestroState = runCatching {
        // Saving the unchanged name of the puesto shown in detail changes nothing but ends the
        // busy state set by loading().
        if (state.screen == PuestoMaestroScreen.DETAIL && state.selected?.nombre == name.trim()) return update(state.copy(busy = false))
        // After a successful create, the list is reloaded and the new puesto is looked up by id.
        // If it is missing, the method fails with "puesto_master_refresh_missing" and skips
        // creationCompleted.
        when (val result = createAction(name)) {
            is DomainResult.Rejected -> rejected(result.reason)
            is DomainResult.Success -> when (val reload = loadAction()) {
                is DomainResult.Rejected -> rejected(reload.reason)
                is DomainResult.Success -> {
                    val created = reload.value.firstOrNull { it.puestoId == result.value.puestoId }
                        ?: return failed(IllegalStateException("puesto_master_refresh_missing"))
                    // Runs only on this path, before the new state is stored.
                    creationCompleted()
                    update(
                        state.copy(
                            puestos = reload.value,
                            selected = created,
                            screen = PuestoMaestroScreen.DETAIL,
                            busy = false,
                            notice = "Puesto guardado",
                            errorCause = null,
                            loginRequired = false,
                        ),
                    )
                }
            }
        }
    }.getOrElse(::failed)

    // Does not set busy itself; call loading() first if the busy flag should show.
    fun retry(): PuestoMaestroState = load()

    private fun rejected(cause: String): PuestoMaestroState =
        update(state.copy(busy = false, notice = null, errorCause = cause, loginRequired = false))

    // errorCause falls back to the exception's simple class name when the message is null.
    // loginRequired is true only for a message exactly equal to "h03_session_required", and
    // rejected() always clears it.
    private fun failed(error: Throwable): PuestoMaestroState = update(
        state.copy(
            busy = false,
            notice = null,
            errorCause = error.message ?: error::class.java.simpleName,
            loginRequired = error.message == "h03_session_required",
        ),
    )

    // The only place state is assigned, so every public method goes through it.
    private fun update(value: PuestoMaestroState): PuestoMaestroState { state = value; return value }
}
