/*
 * Pairs a JerarquiaPuesto with integer x and y coordinates; equality compares all three.
 */
package ai.nordaza.mobile

data class PosicionMapa(val puesto: JerarquiaPuesto, val x: Int, val y: Int)
