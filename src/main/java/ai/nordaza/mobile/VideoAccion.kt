/*
 * Declares three constants, with ordinals ABRIR 0, COPIAR 1 and WHATSAPP 2.
 */
package ai.nordaza.mobile

enum class VideoAccion { ABRIR, COPIAR, WHATSAPP }
