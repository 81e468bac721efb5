/*
 * Tracks a pending account link for one subject and provider, which is confirmed once that
 * provider shows as linked.
 */
package ai.nordaza.mobile

data class VinculacionCuentaPendiente(val subject: String, val provider: String, val desde: Long) {
  /**
   * desde must be positive and not after ahora; with desde 1,000, the link stays current through
   * ahora 2,800.
   */
  fun vigentePara(actual: String?, ahora: Long) =
    subject.isNotBlank() && subject == actual && provider in CuentasVinculadas.PROVEEDORES &&
      desde in 1..ahora && ahora - desde <= 1_800
  fun confirmada(actual: String?, ahora: Long, datos: CuentasVinculadasDatos) =
    vigentePara(actual, ahora) && datos.vinculada(provider)
}
