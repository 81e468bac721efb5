/*
 * Groups the repository, journal and org; activa defaults to true and cerrar does nothing.
 */
package ai.nordaza.mobile

internal class RecursosJerarquia(
    val repository: JerarquiaPuestosRepository,
    val journal: JerarquiaJournal,
    val org: String,
    val activa: () -> Boolean = { true },
    val cerrar: () -> Unit = {},
)
