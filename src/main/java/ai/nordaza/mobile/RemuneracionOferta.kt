package ai.nordaza.mobile

/**
 * Remuneración a ofertar al candidato. Por defecto sólo incluye el componente
 * BASE y los montos vacíos.
 */
data class RemuneracionOferta(
    val componentes: List<String> = listOf("BASE"),
    val salarioPermanencia: String = "",
    val comisiones: String = "",
    val bonificaciones: String = "",
    val beneficios: String = "",
)
