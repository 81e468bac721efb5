/*
 * Pairs a compliance state with its indispensable flag and text.
 */
package ai.nordaza.mobile

data class CumplimientoCandidato(
    val estado: EstadoCumplimiento,
    val indispensable: Boolean,
    val texto: String,
)
