/*
 * Holds one process's interview follow-up snapshot, which is its candidates plus a server
 * timestamp.
 */
package ai.nordaza.mobile

data class SeguimientoEntrevistas(
  val procesoId: String,
  val serverNow: String,
  val candidatos: List<SeguimientoCandidato>,
)
