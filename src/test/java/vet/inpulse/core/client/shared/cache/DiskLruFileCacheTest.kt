/*
 * Tests DiskLruFileCache in four cases: an entry round trip, least-recently-used eviction under a
 * byte limit, reading entries from a second instance on the same folder, and delayed deletion of
 * an entry that is removed while a reader still holds it open. Entries are written from in-memory
 * buffers and read back as UTF-8 text. The last test runs on an in-memory file system so it can
 * check the entry's file directly.
 */
package vet.inpulse.core.client.shared.cache

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.Source
import okio.buffer
import okio.fakefilesystem.FakeFileSystem
import org.junit.jupiter.api.io.TempDir

class DiskLruFileCacheTest {
    @TempDir
    lateinit var dir: Path

    private fun content(text: String) = Buffer().writeUtf8(text)
    /**
     * Reads the whole source and then closes it; the closing matters because an open reader keeps
     * a removed entry's file in place.
     */
    private fun Source.text() = buffer().use { it.readUtf8() }

    @Test
    fun `writes, reads back and removes a file`() = runBlocking {
        val cache = DiskLruFileCache(dir.toOkioPath())
        cache.writeToCache("a", content("firmware a"))
        assertEquals("firmware a", cache.readFromCache("a")?.text())

        cache.removeFromCache("a")
        assertNull(cache.readFromCache("a"))
    }

    @Test
    fun `evicts the least recently used entry when over size`() = runBlocking {
        val cache = DiskLruFileCache(dir.toOkioPath(), size = 10)
        cache.writeToCache("a", content("aaaa"))
        cache.writeToCache("b", content("bbbb"))
        // With a 10-byte limit, a and b fill 8 bytes. Reading a leaves b as the least recently
        // used entry, so adding c's 4 bytes (12 in total) must evict b and keep a and c.
        cache.readFromCache("a")?.text()
        cache.writeToCache("c", content("cccc"))

        assertNull(cache.readFromCache("b"))
        assertEquals("aaaa", cache.readFromCache("a")?.text())
        assertEquals("cccc", cache.readFromCache("c")?.text())
    }

    @Test
    fun `a new cache on the same folder reads the entries back`() = runBlocking {
        DiskLruFileCache(dir.toOkioPath()).writeToCache("a", content("firmware a"))
        assertEquals("firmware a", DiskLruFileCache(dir.toOkioPath()).readFromCache("a")?.text())
    }

    @Test
    fun `an entry removed while it is read is deleted when its reader closes`() = runBlocking {
        val fileSystem = FakeFileSystem()
        val cache = DiskLruFileCache("/cache".toPath(), fileSystem)
        cache.writeToCache("a", content("firmware a"))
        // The entry's file is expected under the hex MD5 of the key, with a .0 suffix.
        val file = "/cache".toPath() / "${"a".encodeUtf8().md5().hex()}.0"
        val source = cache.readFromCache("a")!!

        cache.removeFromCache("a")
        assertNull(cache.readFromCache("a"))
        // Removal hides the entry at once, but its file stays until the open reader has been read
        // and closed.
        assertTrue(fileSystem.exists(file))
        assertEquals("firmware a", source.text())
        assertFalse(fileSystem.exists(file))
        // A fresh cache on the same folder must not find the entry either, so the removal is
        // persisted.
        assertNull(DiskLruFileCache("/cache".toPath(), fileSystem).readFromCache("a"))
    }
}
