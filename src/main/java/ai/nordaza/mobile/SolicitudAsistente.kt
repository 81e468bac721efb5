/*
 * Carries relato text tagged with Long revision and generacion values.
 */
package ai.nordaza.mobile

data class SolicitudAsistente(val revision: Long, val generacion: Long, val relato: String)
