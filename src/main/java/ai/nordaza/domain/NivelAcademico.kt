/*
 * Lists academic levels, each with a display label that has spaces in place of underscores.
 * Declaration order runs from ELEMENTAL to DOCTORADO, and ordinal comparisons follow it.
 */
package ai.nordaza.domain

enum class NivelAcademico(val etiqueta: String) {
    ELEMENTAL("ELEMENTAL"),
    SECUNDARIA_COMPLETA("SECUNDARIA COMPLETA"),
    TECNICO_MEDIO("TECNICO MEDIO"),
    TECNICO_SUPERIOR("TECNICO SUPERIOR"),
    PASANTE_UNIVERSITARIO("PASANTE UNIVERSITARIO"),
    UNIVERSIDAD_COMPLETA("UNIVERSIDAD COMPLETA"),
    MAESTRIA("MAESTRIA"),
    DOCTORADO("DOCTORADO")
}
