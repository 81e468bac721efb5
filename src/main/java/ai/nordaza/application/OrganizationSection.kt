/*
 * Names the four organization areas: home, profile, node list and node creation.
 */
package ai.nordaza.application

enum class OrganizationSection { HOME, PROFILE, NODES, CREATE_NODE }
