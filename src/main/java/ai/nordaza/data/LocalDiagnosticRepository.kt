/*
 * Keeps all repository data in process memory, in insertion-ordered maps keyed by each entity's
 * id, and persists nothing. Most entities are replaced on save. Job descriptions and puesto
 * records are instead appended to per-id lists, so reads return the newest entry and earlier
 * entries stay available. Organization-scoped list queries filter the whole map and sort by id
 * value.
 */
package ai.nordaza.data

import ai.nordaza.domain.DescripcionPuestoV1
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.OrganizationalNode
import ai.nordaza.domain.OrganizationalNodeId
import ai.nordaza.domain.Position
import ai.nordaza.domain.PositionId
import ai.nordaza.domain.Puesto
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.Vacancy
import ai.nordaza.domain.VacancyId
import ai.nordaza.domain.WorkContext

/**
 * Repositorio en memoria para diagnóstico local.
 */
class LocalDiagnosticRepository : OperationsRepository {
    /**
     * Only one work context is held, and each saveContext call replaces it.
     */
    private var context: WorkContext? = null
    private val organizations = linkedMapOf<OrganizationId, Organization>()
    private val organizationProfiles = linkedMapOf<OrganizationId, OrganizationProfile>()
    private val organizationalNodes = linkedMapOf<OrganizationalNodeId, OrganizationalNode>()
    private val puestosMaestros = linkedMapOf<PuestoId, PuestoMaestro>()
    /**
     * Holds each puesto's descriptions in append order; nothing here enforces that revision
     * numbers rise or are unique.
     */
    private val descripciones = linkedMapOf<PuestoId, MutableList<DescripcionPuestoV1>>()
    /**
     * Holds every saved version of a puesto, oldest first; puesto returns the tail and
     * puestoVersions returns the whole list.
     */
    private val puestoHistory = linkedMapOf<PuestoId, MutableList<Puesto>>()
    private val positions = linkedMapOf<PositionId, Position>()
    private val vacancies = linkedMapOf<VacancyId, Vacancy>()

    override fun organization(id: OrganizationId): Organization? = organizations[id]
    override fun saveContext(context: WorkContext) { this.context = context }
    override fun currentContext(): WorkContext? = context
    override fun saveOrganizationProfile(organizationId: OrganizationId, profile: OrganizationProfile) {
        organizationProfiles[organizationId] = profile
    }
    override fun organizationProfile(organizationId: OrganizationId): OrganizationProfile? = organizationProfiles[organizationId]
    override fun saveOrganizationalNode(node: OrganizationalNode) { organizationalNodes[node.id] = node }
    override fun organizationalNode(id: OrganizationalNodeId): OrganizationalNode? = organizationalNodes[id]
    /**
     * Scans every stored node, so the cost grows with all organizations' nodes, not just this
     * one's.
     */
    override fun organizationalNodes(organizationId: OrganizationId): List<OrganizationalNode> =
        organizationalNodes.values.filter { it.organizationId == organizationId }.sortedBy { it.id.value }
    /**
     * Replaces any master with the same puestoId and returns the same instance it was given.
     */
    override fun savePuestoMaestro(puesto: PuestoMaestro): PuestoMaestro {
        puestosMaestros[puesto.puestoId] = puesto
        return puesto
    }
    override fun puestosMaestros(organizationId: OrganizationId): List<PuestoMaestro> =
        puestosMaestros.values.filter { it.organizacionId == organizationId }.sortedBy { it.puestoId.value }
    override fun puestoMaestro(id: PuestoId): PuestoMaestro? = puestosMaestros[id]
    override fun appendDescripcionPuestoV1(descripcion: DescripcionPuestoV1): DescripcionPuestoV1 {
        // The list is created with the first description for a puesto, so a missing key means none
        // was ever appended.
        descripciones.getOrPut(descripcion.puestoId) { mutableListOf() }.add(descripcion)
        return descripcion
    }
    override fun latestDescripcionPuestoV1(puestoId: PuestoId): DescripcionPuestoV1? =
        descripciones[puestoId]?.lastOrNull()
    override fun descripcionPuestoV1Revision(puestoId: PuestoId, revision: Int): DescripcionPuestoV1? =
        descripciones[puestoId]?.singleOrNull { it.revision == revision }
    override fun savePuesto(puesto: Puesto) { puestoHistory.getOrPut(puesto.id) { mutableListOf() }.add(puesto) }
    override fun puesto(id: PuestoId): Puesto? = puestoHistory[id]?.lastOrNull()
    /**
     * Unknown ids give an empty list instead of null.
     */
    override fun puestoVersions(id: PuestoId): List<Puesto> = puestoHistory[id].orEmpty()
    override fun savePosition(position: Position) { positions[position.id] = position }
    override fun position(id: PositionId): Position? = positions[id]
    override fun saveVacancy(vacancy: Vacancy) { vacancies[vacancy.id] = vacancy }
    override fun vacancy(id: VacancyId): Vacancy? = vacancies[id]
}
