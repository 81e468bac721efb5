/*
 * An immutable bundle of a version number, a BorradorAgenda and a list of SlotEntrevista.
 */
package ai.nordaza.mobile

data class PlanEntrevistas(val version: Long, val borrador: BorradorAgenda, val slots: List<SlotEntrevista>)
