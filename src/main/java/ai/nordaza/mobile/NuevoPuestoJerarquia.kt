/*
 * Holds a puestoId together with its nombre.
 */
package ai.nordaza.mobile

data class NuevoPuestoJerarquia(val puestoId: String, val nombre: String)
