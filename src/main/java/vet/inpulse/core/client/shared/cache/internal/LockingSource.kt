/*
 * Wraps a cache file source so that the first close lowers its entry's reader count under the
 * cache lock, and the closed flag keeps a repeated close from counting twice.
 */
package vet.inpulse.core.client.shared.cache.internal

import okio.ForwardingSource
import okio.Source

internal class LockingSource(
    fileSource: Source,
    private val cache: DiskLruCache,
    private val entry: DiskLruCache.Entry,
) : ForwardingSource(fileSource) {
    private var closed = false
    override fun close() {
        super.close()
        if (!closed) {
            closed = true
            synchronized(cache.lock) {
                entry.lockingSourceCount--
                // The last reader of a zombie entry removes it.
                if (entry.lockingSourceCount == 0 && entry.zombie) {
                    cache.removeEntry(entry)
                }
            }
        }
    }
}
