/*
 * Holds the Spanish labels, placeholder and separator that presentPuestoMaestroBasics uses to
 * build a position's basic fields.
 */
package ai.nordaza.application

object PuestoMaestroBasicCopy {
    const val PUESTO = "Puesto"
    const val NODO = "Nodo"
    const val SUPERIOR = "Superior"
    const val SUBALTERNOS = "Subalternos"
    const val NODO_SIN_DEFINIR = "Nodo no definido"
    const val SEPARADOR_SUBALTERNOS = ", "
}
