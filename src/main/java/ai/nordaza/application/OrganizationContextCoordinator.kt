/*
 * Keeps one organization's context state and replaces it on every call: each public method derives
 * a new OrganizationContextState from the current one, stores it through update and returns it.
 * Profile and node reads pass the coordinator's own organization as both requester and target.
 * Rejections put their reason in errorCause, and exceptions go through failed.
 */
package ai.nordaza.application

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.OrganizationalNodeId

class OrganizationContextCoordinator(
    private val organizationId: OrganizationId,
    private val repository: OperationsRepository,
) {
    private val saveProfile = SaveOrganizationProfile(repository)
    private val getProfile = GetOrganizationProfile(repository)
    private val createNode = CreateOrganizationalNode(repository)
    private val listNodes = ListOrganizationalNodes(repository)
    /**
     * Suffix that keeps client node ids apart within one millisecond; it restarts at 0 for each
     * coordinator.
     */
    private var nextClientNodeId: Long = 0

    var state: OrganizationContextState = OrganizationContextState()
        private set

    fun show(section: OrganizationSection): OrganizationContextState =
        state.copy(section = section).let(::update)

    /**
     * Marks the state busy and clears notice, error and login flag, while keeping profile, nodes
     * and section.
     */
    fun loading(): OrganizationContextState =
        state.copy(busy = true, notice = null, errorCause = null, loginRequired = false)
            .let(::update)

    /**
     * A rejected read returns from load at once, because runCatching is inline, so getOrElse never
     * sees it.
     */
    fun load(): OrganizationContextState =
        runCatching {
            val profile = when (val loaded = getProfile(organizationId, organizationId)) {
                is DomainResult.Success -> loaded.value
                is DomainResult.Rejected ->
                    if (loaded.reason == "f01_profile_not_found") {
                        null
                    } else {
                        return rejected(loaded.reason)
                    }
            }
            val nodes = when (val loaded = listNodes(organizationId, organizationId)) {
                is DomainResult.Success -> loaded.value
                is DomainResult.Rejected -> return rejected(loaded.reason)
            }
            state.copy(
                profile = profile,
                nodes = nodes,
                busy = false,
                notice = null,
                errorCause = null,
                loginRequired = false,
            ).let(::update)
        }.getOrElse(::failed)

    fun save(profile: OrganizationProfile): OrganizationContextState =
        runCatching {
            when (val saved = saveProfile(organizationId, profile)) {
                is DomainResult.Success -> state.copy(
                    profile = saved.value,
                    busy = false,
                    notice = "Contexto guardado",
                    errorCause = null,
                    loginRequired = false,
                ).let(::update)
                is DomainResult.Rejected -> rejected(saved.reason)
            }
        }.getOrElse(::failed)

    fun create(rawType: String, name: String): OrganizationContextState =
        runCatching {
            // Ids look like mobile-<millis>-0, then mobile-<millis>-1; the counter advances even
            // when creation is rejected or throws.
            val node = OrganizationalNodeId("mobile-${System.currentTimeMillis()}-${nextClientNodeId++}")
            when (val created = createNode(node, organizationId, rawType, name)) {
                is DomainResult.Success -> when (val refreshed = listNodes(organizationId, organizationId)) {
                    is DomainResult.Success -> state.copy(
                        nodes = refreshed.value,
                        busy = false,
                        section = OrganizationSection.NODES,
                        notice = "Nodo guardado",
                        errorCause = null,
                        loginRequired = false,
                    ).let(::update)
                    is DomainResult.Rejected -> rejected(refreshed.reason)
                }
                is DomainResult.Rejected -> rejected(created.reason)
            }
        }.getOrElse(::failed)

    /**
     * Repeats a full load; a failed save or create is not repeated.
     */
    fun retry(): OrganizationContextState = load()

    private fun rejected(cause: String): OrganizationContextState =
        state.copy(busy = false, notice = null, errorCause = cause, loginRequired = false)
            .let(::update)

    /**
     * errorCause takes the message, or else the class name; only the exact message
     * h03_session_required sets loginRequired.
     */
    private fun failed(error: Throwable): OrganizationContextState =
        state.copy(
            busy = false,
            notice = null,
            errorCause = error.message ?: error::class.java.simpleName,
            loginRequired = error.message == "h03_session_required",
        ).let(::update)

    private fun update(value: OrganizationContextState): OrganizationContextState {
        state = value
        return value
    }
}
