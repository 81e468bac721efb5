/*
 * Lists three degrees of need for a requirement, from NO_REQUERIDO to INDISPENSABLE.
 */
package ai.nordaza.domain

enum class NivelRequisito {
    NO_REQUERIDO,
    DESEABLE,
    INDISPENSABLE
}
