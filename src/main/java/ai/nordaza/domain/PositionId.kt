/*
 * Inline wrapper that gives position ids a type distinct from String.
 */
package ai.nordaza.domain

@JvmInline
value class PositionId(val value: String)
