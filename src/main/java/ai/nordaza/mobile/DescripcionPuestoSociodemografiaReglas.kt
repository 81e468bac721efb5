/*
 * Holds the validation rules for the sociodemographic section; each range check returns an error
 * key, or null when the range is valid.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.NivelAcademico
import java.math.BigDecimal

internal object DescripcionPuestoSociodemografiaReglas {
    const val EDAD_MINIMA_MAQUETA = 18
    const val EDAD_MAXIMA_MAQUETA = 70

    val NIVELES_ACADEMICOS: List<NivelAcademico>
        get() = NivelAcademico.entries

    fun muestraFormacion(nivel: NivelAcademico?): Boolean =
        nivel != null && nivel.ordinal >= NivelAcademico.TECNICO_MEDIO.ordinal

    fun causaRangoEdad(minimo: Int, maximo: Int): String? =
        if (minimo >= 0 && maximo >= minimo) null else "age_range_invalid"

    fun rangoEdadDentroDeMaqueta(minimo: Int, maximo: Int): Boolean =
        causaRangoEdad(minimo, maximo) == null &&
            minimo >= EDAD_MINIMA_MAQUETA &&
            maximo <= EDAD_MAXIMA_MAQUETA

    /**
     * The upper bound EDAD_MAXIMA_MAQUETA is shown as "Indistinto" instead of a number.
     */
    fun edadMaximaVisible(maximo: Int): String =
        if (maximo == EDAD_MAXIMA_MAQUETA) "Indistinto" else maximo.toString()

    /**
     * A negative end takes priority over ordering: minimum -1 and maximum -5 give salary_negative.
     */
    fun causaRangoSalario(minimo: BigDecimal, maximo: BigDecimal): String? =
        if (minimo >= BigDecimal.ZERO && maximo >= BigDecimal.ZERO) {
            if (maximo < minimo) "salary_max_below_min" else null
        } else {
            "salary_negative"
        }
}
