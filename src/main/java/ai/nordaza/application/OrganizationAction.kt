/*
 * Enumerates two organization actions, RETRY and LOGOUT, with no data attached.
 */
package ai.nordaza.application

enum class OrganizationAction {
    RETRY,
    LOGOUT,
}
