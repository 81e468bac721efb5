/*
 * Two location precision levels, EXACTA and CIUDAD, in that declaration order.
 */
package ai.nordaza.mobile

enum class PrecisionUbicacion { EXACTA, CIUDAD }
