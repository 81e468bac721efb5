/*
 * Wraps a level from 1 to 5; from returns null outside that range.
 */
package ai.nordaza.domain

@JvmInline
value class NivelUnoACinco private constructor(val value: Int) {
    companion object {
        fun from(value: Int): NivelUnoACinco? = if (value in 1..5) NivelUnoACinco(value) else null
    }
}
