/*
 * Wraps a String id in a distinct type so it cannot be mixed with other ids; equality follows the
 * wrapped value.
 */
package ai.nordaza.domain

@JvmInline
value class VacancyId(
    val value: String,
)
