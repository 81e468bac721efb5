package ai.nordaza.mobile

/**
 * Dato administrativo: nunca participa en decisión funcional.
 */
enum class SexoSociodemografico(val etiqueta: String) {
    INDISTINTO("Indistinto"),
    HOMBRE("Hombre"),
    MUJER("Mujer");

    /**
     * Constant false for every value, so no entry can drive functional decisions.
     */
    val participaEnDecisionFuncional: Boolean get() = false
}
