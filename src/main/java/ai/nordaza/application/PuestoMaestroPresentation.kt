/*
 * Builds the ordered label and value rows that describe a position's basics from its name and its
 * optional node, superior and subordinate names.
 */
package ai.nordaza.application

import ai.nordaza.domain.PuestoMaestro

fun presentPuestoMaestroBasics(
    puesto: PuestoMaestro,
    nodo: String?,
    superior: String?,
    subalternos: List<String>?,
): List<PuestoMaestroField> {
    // Null and whitespace-only inputs both trim to empty, so both count as missing.
    val nodoValido = nodo?.trim().orEmpty()
    val superiorValido = superior?.trim().orEmpty()
    // Subordinate names are trimmed and blanks are dropped, e.g. [" A ", "", " B"] later joins to
    // "A, B".
    val subalternosValidos = subalternos.orEmpty()
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    return buildList {
        add(PuestoMaestroField(PuestoMaestroBasicCopy.PUESTO, puesto.nombre))
        add(
            if (nodoValido.isEmpty()) {
                PuestoMaestroField(null, PuestoMaestroBasicCopy.NODO_SIN_DEFINIR)
            } else {
                PuestoMaestroField(PuestoMaestroBasicCopy.NODO, nodoValido)
            },
        )
        // The superior and subordinate rows appear only when they have non-blank content, so the
        // list has two to four rows.
        if (superiorValido.isNotEmpty()) {
            add(PuestoMaestroField(PuestoMaestroBasicCopy.SUPERIOR, superiorValido))
        }
        if (subalternosValidos.isNotEmpty()) {
            add(
                PuestoMaestroField(
                    PuestoMaestroBasicCopy.SUBALTERNOS,
                    subalternosValidos.joinToString(PuestoMaestroBasicCopy.SEPARADOR_SUBALTERNOS),
                ),
            )
        }
    }
}
