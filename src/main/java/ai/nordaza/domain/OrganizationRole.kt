/*
 * A fixed set of three organization roles, with ordinals in declaration order.
 */
package ai.nordaza.domain

public enum class OrganizationRole {
    OWNER,
    GESTOR,
    OBSERVADOR,
}
