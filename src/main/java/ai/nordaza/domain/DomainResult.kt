package ai.nordaza.domain

/**
 * Outcome of a use case: the value, or the reason it was refused.
 */
sealed interface DomainResult<out T> {
    data class Success<out T>(val value: T) : DomainResult<T>
    data class Rejected(val reason: String) : DomainResult<Nothing>
}
