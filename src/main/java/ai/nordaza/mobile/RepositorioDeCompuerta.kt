/*
 * Implements OperationsRepository around one fixed PuestoMaestro held for the object's lifetime.
 * Lookups of organizations, contexts, nodes, puestos, positions and vacancies return null or empty
 * lists, and their saves do nothing. Only descriptions keep state: appendDescripcionPuestoV1
 * stores a value that latestDescripcionPuestoV1 then returns.
 */
package ai.nordaza.mobile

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
 * Repositorio mínimo: expone un único PuestoMaestro y guarda la última
 * descripción añadida; el resto de escrituras se ignoran.
 */
internal class RepositorioDeCompuerta(
    private val puestoMaestro: PuestoMaestro,
) : OperationsRepository {

    /**
     * The only mutable state; it is null until the first append and is shared by every puesto id.
     */
    private var descripcion: DescripcionPuestoV1? = null

    override fun organization(id: OrganizationId): Organization? = null

    override fun saveContext(context: WorkContext) = Unit

    override fun currentContext(): WorkContext? = null

    override fun saveOrganizationProfile(
        organizationId: OrganizationId,
        profile: OrganizationProfile,
    ) = Unit

    override fun organizationProfile(organizationId: OrganizationId): OrganizationProfile? = null

    override fun saveOrganizationalNode(node: OrganizationalNode) = Unit

    override fun organizationalNode(id: OrganizationalNodeId): OrganizationalNode? = null

    override fun organizationalNodes(organizationId: OrganizationId): List<OrganizationalNode> = emptyList()

    /**
     * Returns the argument unchanged without storing it, so puestoMaestro and puestosMaestros keep
     * returning the constructor value.
     */
    override fun savePuestoMaestro(puesto: PuestoMaestro): PuestoMaestro = puesto

    /**
     * Returns the held value only when its puestoId equals id; any other id yields null.
     */
    override fun puestoMaestro(id: PuestoId): PuestoMaestro? =
        puestoMaestro.takeIf { it.puestoId == id }

    /**
     * Ignores organizationId, so every organization gets the same one-element list.
     */
    override fun puestosMaestros(organizationId: OrganizationId): List<PuestoMaestro> = listOf(puestoMaestro)

    override fun appendDescripcionPuestoV1(
        descripcion: DescripcionPuestoV1,
    ): DescripcionPuestoV1 {
        // Overwrites any earlier description, whichever puesto it belongs to.
        this.descripcion = descripcion
        return descripcion
    }

    /**
     * Ignores puestoId, so a description appended for one puesto is returned for any other.
     */
    override fun latestDescripcionPuestoV1(puestoId: PuestoId): DescripcionPuestoV1? = descripcion

    override fun savePuesto(puesto: Puesto) = Unit

    override fun puesto(id: PuestoId): Puesto? = null

    override fun puestoVersions(id: PuestoId): List<Puesto> = emptyList()

    override fun savePosition(position: Position) = Unit

    override fun position(id: PositionId): Position? = null

    override fun saveVacancy(vacancy: Vacancy) = Unit

    override fun vacancy(id: VacancyId): Vacancy? = null
}
