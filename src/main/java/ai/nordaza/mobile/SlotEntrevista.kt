/*
 * Holds one slot as four plain strings: id, start, end, state.
 */
package ai.nordaza.mobile

data class SlotEntrevista(
    val slotId: String,
    val inicio: String,
    val fin: String,
    val estado: String
)
