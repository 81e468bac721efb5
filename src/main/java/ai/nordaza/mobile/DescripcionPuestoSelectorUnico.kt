/*
 * Enumerates the single-choice selectors used in the job description form.
 */
package ai.nordaza.mobile

enum class DescripcionPuestoSelectorUnico {
    RESPONSABILIDAD,
    NIVEL_ACADEMICO,
    SEXO,
    MONEDA,
    PERIODICIDAD,
}
