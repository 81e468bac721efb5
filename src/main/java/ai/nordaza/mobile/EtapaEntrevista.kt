/*
 * Closed set of three interview stages, ordered by declaration, so ordinal runs 0 to 2.
 */
package ai.nordaza.mobile

enum class EtapaEntrevista { PRESELECCIONADOS, CITAS_CONFIRMADAS, RESULTADOS }
