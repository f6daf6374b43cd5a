/*
 * Adapts a DiskLruCache to the FileCache interface, storing each key's content as one value.
 * Caller keys are hashed to hex names before every lookup, edit or removal. Writes stream the
 * whole source into the entry and commit it; reads return the stored value's source, or null.
 */
package vet.inpulse.core.client.shared.cache

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import okio.Source
import okio.buffer
import vet.inpulse.core.client.shared.cache.internal.DiskLruCache
import vet.inpulse.shared.repository.FileCache

private const val DEFAULT_CACHE_SIZE: Long = 10 * 1024 * 1024 // 10 MiB

class DiskLruFileCache(
    folder: Path,
    fileSystem: FileSystem = FileSystem.SYSTEM,
    size: Long = DEFAULT_CACHE_SIZE
) : FileCache {

    // One value per entry, stored under the MD5 hex of the key
    private val cache = DiskLruCache(
        fileSystem,
        folder,
        1,
        1,
        size
    )

    override suspend fun readFromCache(key: String?): Source? {
        if (key == null) return null

        val cacheSnapshot = cache[key(key)] ?: return null
        return cacheSnapshot.getSource(0)
    }

    override suspend fun writeToCache(key: String, content: Source) {
        // A null editor ends the write with nothing stored, and content is never read.
        val editor = cache.edit(key(key)) ?: return

        withContext(Dispatchers.IO) {
            try {
                editor.newSink(0).buffer()
                    .use { cacheOut ->
                        content.buffer().use { source ->
                            cacheOut.writeAll(source)
                        }
                    }
                editor.commit()
            } catch (ignored: Exception) {
                editor.abort()
            }
        }
    }

    override suspend fun removeFromCache(key: String) {
        withContext(Dispatchers.IO) {
            cache.remove(key(key))
        }
    }

    /**
     * Any string becomes a 32-character lowercase hex MD5 digest, so keys of any length map to
     * fixed-length entry names.
     */
    private fun key(s: String) = s.encodeUtf8().md5().hex()
}
