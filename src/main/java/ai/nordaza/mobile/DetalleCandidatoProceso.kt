/*
 * Groups a process candidate with a nullable profile, salary aspiration, currency, periodicity and
 * schedule; availability, references, required training and required salary default to null or an
 * empty list.
 */
package ai.nordaza.mobile

data class DetalleCandidatoProceso(
    val candidato: CandidatoProceso,
    val perfil: PerfilCandidatoProceso?,
    val aspiracionSalarial: String?,
    val moneda: String?,
    val periodicidad: String?,
    val jornada: String?,
    val disponibilidad: DisponibilidadCandidato? = null,
    val referencias: List<ReferenciaCandidato> = emptyList(),
    val formacionRequerida: FormacionRequeridaCandidato? = null,
    val salarioRequerido: SalarioRequeridoCandidato? = null,
)
