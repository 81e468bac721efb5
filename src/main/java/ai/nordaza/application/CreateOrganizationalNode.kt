/*
 * Validates a requested node's name and type, rejects duplicates, then persists the node and
 * returns it in a DomainResult. Validation failures come back as Rejected codes, while repository
 * I/O or JSON errors propagate as exceptions.
 */
package ai.nordaza.application

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationalNode
import ai.nordaza.domain.OrganizationalNodeId
import ai.nordaza.domain.OrganizationalNodeType
import java.io.IOException
import org.json.JSONException

/**
 * Caso de uso para crear un nodo organizacional.
 *
 * La unicidad del nombre por tipo se comprueba en memoria sobre los nodos de la organizacion.
 */
class CreateOrganizationalNode(
    private val repository: OperationsRepository,
) {
    @Throws(IOException::class, JSONException::class)
    operator fun invoke(
        id: OrganizationalNodeId,
        organizationId: OrganizationId,
        rawType: String,
        name: String,
    ): DomainResult<OrganizationalNode> {
        if (name.isBlank()) return DomainResult.Rejected("node_name_blank")
        // The match is exact and case-sensitive against enum constant names, so any spelling other
        // than a constant's exact name is rejected.
        val type = OrganizationalNodeType.entries.singleOrNull { candidate -> candidate.name == rawType }
            ?: return DomainResult.Rejected("node_type_invalid")

        // The same name under a different type is allowed. Names are compared exactly, so names
        // differing only in case or surrounding spaces do not count as duplicates.
        val duplicate = repository.organizationalNodes(organizationId)
            .any { existing -> existing.type == type && existing.name == name }
        if (duplicate) return DomainResult.Rejected("node_name_duplicate_for_type")

        val node = OrganizationalNode(
            id = id,
            organizationId = organizationId,
            type = type,
            name = name,
        )
        repository.saveOrganizationalNode(node)
        return DomainResult.Success(node)
    }
}
