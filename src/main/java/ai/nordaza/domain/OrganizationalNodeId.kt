/*
 * Wraps a string id as a distinct type, usually unboxed at runtime.
 */
package ai.nordaza.domain

@JvmInline
public value class OrganizationalNodeId(
    public val value: String,
)
