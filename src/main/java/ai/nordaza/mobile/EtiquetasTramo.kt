/*
 * Holds two integer X positions, inicioX and finX, plus an integer row count.
 */
package ai.nordaza.mobile

data class EtiquetasTramo(val inicioX: Int, val finX: Int, val filas: Int)
