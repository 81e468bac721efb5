/*
 * Wraps an organization identifier string with no format or emptiness check.
 */
package ai.nordaza.domain

@JvmInline
value class OrganizationId(val value: String)
