/*
 * Gives puesto ids a distinct type over String.
 */
package ai.nordaza.domain

@JvmInline
value class PuestoId(val value: String)
