/*
 * Holds an organization's list of puestos together with the graph's version number.
 */
package ai.nordaza.mobile

data class JerarquiaGrafo(val organizacionId: String, val version: Long, val puestos: List<JerarquiaPuesto>)
