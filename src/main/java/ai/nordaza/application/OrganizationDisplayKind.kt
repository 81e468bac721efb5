/*
 * Lists the four display states that presentOrganizationResult maps every load result onto.
 */
package ai.nordaza.application

enum class OrganizationDisplayKind { LOADING, READY, EMPTY, FAILURE }
