/*
 * Pairs a trimmed position name with its reusable creation id.
 */
package ai.nordaza.mobile

data class PuestoCreationAttempt(val nombre: String, val id: String)
