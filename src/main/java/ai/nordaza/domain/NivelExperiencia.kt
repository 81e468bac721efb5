/*
 * Wraps an experience level; from returns null unless 0 through 4.
 */
package ai.nordaza.domain

@JvmInline
value class NivelExperiencia private constructor(val value: Int) {
    companion object {
        fun from(value: Int): NivelExperiencia? =
            if (value in 0..4) NivelExperiencia(value) else null
    }
}
