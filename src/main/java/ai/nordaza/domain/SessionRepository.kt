/*
 * Storage contract for one SessionSnapshot; load can return null, so callers must handle the case
 * where nothing is stored.
 */
package ai.nordaza.domain

interface SessionRepository {
    fun load(): SessionSnapshot?
    fun save(snapshot: SessionSnapshot)
    fun clear()
}
