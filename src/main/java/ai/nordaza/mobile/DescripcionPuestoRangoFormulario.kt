/*
 * Checks one typed end of an age range against the last valid range. It returns either the new
 * range as accepted or the previous range with a rejection cause.
 */
package ai.nordaza.mobile

object DescripcionPuestoRangoFormulario {
    fun confirmarEdad(
        ultimoValido: RangoEntero,
        extremo: RangoFormularioExtremo,
        escrito: String,
    ): RangoFormularioResultado {
        // Non-numeric text is rejected without a cause and keeps the last valid range.
        val numero = escrito.toIntOrNull() ?: return RangoFormularioResultado(ultimoValido, aceptado = false)
        val candidato = ultimoValido.reemplazar(extremo, numero)
        // A rule-specific cause takes precedence; age_range_invalid is used only when the
        // candidate falls outside the mock-up limits.
        val rechazo = DescripcionPuestoSociodemografiaReglas.causaRangoEdad(candidato.minimo, candidato.maximo)
            ?: "age_range_invalid".takeUnless {
                DescripcionPuestoSociodemografiaReglas.rangoEdadDentroDeMaqueta(candidato.minimo, candidato.maximo)
            }

        return if (rechazo == null) {
            RangoFormularioResultado(candidato, aceptado = true)
        } else {
            RangoFormularioResultado(ultimoValido, aceptado = false, rechazo)
        }
    }

    private fun RangoEntero.reemplazar(extremo: RangoFormularioExtremo, numero: Int): RangoEntero =
        when (extremo) {
            RangoFormularioExtremo.MINIMO -> copy(minimo = numero)
            RangoFormularioExtremo.MAXIMO -> copy(maximo = numero)
        }
}
