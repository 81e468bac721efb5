/*
 * Lists the sections of a job description in declaration order.
 */
package ai.nordaza.mobile

enum class DescripcionPuestoSeccion {
    IDENTIFICACION,
    OBJETIVO_GENERAL,
    FUNCIONES_PRINCIPALES,
    CARACTERISTICAS_SOCIODEMOGRAFICAS,
    PERFIL_COMPETENCIAL,
}
