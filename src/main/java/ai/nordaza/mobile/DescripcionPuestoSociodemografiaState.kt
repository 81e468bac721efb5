/*
 * Holds the sociodemographic form state; sex defaults to INDISTINTO, while currency, periodicity
 * and both range edits start unset.
 */
package ai.nordaza.mobile

data class DescripcionPuestoSociodemografiaState(
    val sexo: SexoSociodemografico = SexoSociodemografico.INDISTINTO,
    val moneda: MonedaSociodemografica? = null,
    val periodicidad: PeriodicidadSociodemografica? = null,
    val salario: SalarioFormularioState = SalarioFormularioState(),
    val edicionEdad: RangoFormularioEdicion? = null,
    val edicionSalario: RangoFormularioEdicion? = null,
)
