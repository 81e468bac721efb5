/*
 * Holds a candidate profile where every field is nullable; residencia, situacionLaboral and
 * empleoActual default to null, so callers may omit them.
 */
package ai.nordaza.mobile

data class PerfilCandidatoProceso(
    val nombreCompleto: String?,
    val fechaNacimiento: String?,
    val estadoCivil: String?,
    val telefonoMovil: String?,
    val nivelAcademico: String?,
    val titulo: String?,
    val ciudad: String?,
    val pais: String?,
    val foto: FotoCandidato?,
    val residencia: ResidenciaCandidato? = null,
    val situacionLaboral: String? = null,
    val empleoActual: EmpleoCandidato? = null,
)
