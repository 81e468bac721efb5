/*
 * Declares the storage contract for the current work context, organizations and their profiles,
 * organizational nodes, positions, puestos with their versions and maestros, DescripcionPuestoV1
 * revisions, and vacancies. Single-item lookups have nullable results, and the profile and node
 * listing and saving methods declare IOException and JSONException. Some members have defaults:
 * the puestoMaestro and DescripcionPuestoV1 lookups return null, so implementers need override
 * only what they support.
 */
package ai.nordaza.domain

import java.io.IOException
import org.json.JSONException

interface OperationsRepository {
    fun currentContext(): WorkContext?
    fun saveContext(context: WorkContext)
    fun organization(id: OrganizationId): Organization?

    @Throws(IOException::class, JSONException::class)
    fun organizationProfile(organizationId: OrganizationId): OrganizationProfile?

    @Throws(IOException::class, JSONException::class)
    fun saveOrganizationProfile(organizationId: OrganizationId, profile: OrganizationProfile)

    @Throws(IOException::class, JSONException::class)
    fun organizationalNodes(organizationId: OrganizationId): List<OrganizationalNode>
    fun organizationalNode(id: OrganizationalNodeId): OrganizationalNode?

    @Throws(IOException::class, JSONException::class)
    fun saveOrganizationalNode(node: OrganizationalNode)
    fun position(id: PositionId): Position?
    fun savePosition(position: Position)
    fun puesto(id: PuestoId): Puesto?
    fun savePuesto(puesto: Puesto)
    fun puestoVersions(id: PuestoId): List<Puesto>
    fun puestosMaestros(organizationId: OrganizationId): List<PuestoMaestro>
    fun puestoMaestro(id: PuestoId): PuestoMaestro? = null
    fun savePuestoMaestro(puesto: PuestoMaestro): PuestoMaestro
    fun latestDescripcionPuestoV1(puestoId: PuestoId): DescripcionPuestoV1? = null
    fun descripcionPuestoV1Revision(
        puestoId: PuestoId,
        revision: Int
    ): DescripcionPuestoV1? = null

    /**
     * Default throws IllegalStateException with operation_out_of_scope, so callers must expect
     * failure unless an implementation overrides it.
     */
    fun appendDescripcionPuestoV1(descripcion: DescripcionPuestoV1): DescripcionPuestoV1 =
        error("operation_out_of_scope")

    fun vacancy(id: VacancyId): Vacancy?
    fun saveVacancy(vacancy: Vacancy)
}
