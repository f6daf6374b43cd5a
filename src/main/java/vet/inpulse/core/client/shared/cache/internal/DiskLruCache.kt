/*
 * Opening replays the journal into an access-ordered map, drops entries with missing files,
 * deletes stray files and writes a fresh journal; after that, each get, commit and removal appends
 * one line. An Editor stages values in .tmp files that commit moves into place, while readers get
 * a Snapshot of sources. LockingSource holds back deletion of an entry that is being read, and all
 * of this runs under the shared lock.
 */
package vet.inpulse.core.client.shared.cache.internal

import java.io.IOException

import okio.FileSystem
import okio.Path
import okio.Sink
import okio.Source
import okio.buffer

private const val MAGIC = "vet.inpulse.DiskLruCache"

// Keeps valueCount files per key in the directory, at most maxSize bytes in all, removing the least recently used
// entries first. Its index is a journal of CLEAN, READ and REMOVE lines, rewritten whole when the cache opens.
internal class DiskLruCache(
    private val fileSystem: FileSystem,
    private val directory: Path,
    private val appVersion: Int,
    private val valueCount: Int,
    private val maxSize: Long,
) {
    /**
     * Guards entries, size and every Entry field; removeEntry doesn't take it, so its callers must
     * already hold it.
     */
    val lock = Any()
    private val journalFile = directory / "journal"
    /**
     * Access order: each lookup moves a key to the end, so iteration runs from least to most
     * recently used, which trimToSize relies on.
     */
    private val entries = LinkedHashMap<String, Entry>(0, 0.75f, true)
    /**
     * True when an open file can be deleted, in which case readers need no locking.
     */
    private val civilized: Boolean
    private var size = 0L

    init {
        fileSystem.createDirectories(directory)
        civilized = fileSystem.isCivilized(directory / "journal.tmp")
        try {
            fileSystem.read(journalFile) {
                // A header mismatch, such as another valueCount, or a missing journal throws and
                // is caught below, leaving the cache empty.
                check(readUtf8Line() == "$MAGIC $appVersion $valueCount")
                while (true) {
                    val parts = readUtf8Line()?.split(' ') ?: break
                    // READ lines fall to the else branch, where the lookup only moves the key to
                    // the end of the access order.
                    when (parts[0]) {
                        "CLEAN" -> entries.getOrPut(parts[1]) { Entry(parts[1]) }.apply {
                            readable = true
                            for (i in 0 until valueCount) lengths[i] = parts[2 + i].toLong()
                        }
                        "REMOVE" -> entries.remove(parts[1])
                        else -> entries[parts[1]]
                    }
                }
            }
        } catch (_: Exception) {
            entries.clear()
        }
        // An entry is kept only if all its value files exist.
        entries.values.removeAll { entry -> (0 until valueCount).any { !fileSystem.exists(entry.file(it)) } }
        size = entries.values.sumOf { it.lengths.sum() }
        // Removes files whose name before the first dot is no key, such as leftovers of removed
        // entries; a key's .tmp files stay.
        fileSystem.list(directory).forEach { if (it.name.substringBefore('.') !in entries) fileSystem.delete(it) }
        fileSystem.write(directory / "journal.tmp") {
            writeUtf8("$MAGIC $appVersion $valueCount\n")
            entries.values.forEach { writeUtf8("CLEAN ${it.key} ${it.lengths.joinToString(" ")}\n") }
        }
        // Writing to journal.tmp and moving it over keeps a complete journal on disk if the write
        // fails.
        fileSystem.atomicMove(directory / "journal.tmp", journalFile)
        trimToSize()
    }

    operator fun get(key: String): Snapshot? = synchronized(lock) {
        val entry = entries[key] ?: return null
        if (!entry.readable || entry.zombie) return null
        journal("READ", key)
        // Lengths are copied so a later commit can't change what this snapshot reports.
        Snapshot(List(valueCount) { entry.newSource(it) }, entry.lengths.cloneArray())
    }

    fun edit(key: String): Editor? = synchronized(lock) {
        // A new key gets an unreadable entry, which abort drops again.
        val entry = entries.getOrPut(key) { Entry(key) }
        // A file that is being read can't be replaced where open files can't be moved over
        if (entry.currentEditor != null || entry.lockingSourceCount > 0) return null
        Editor(entry).also { entry.currentEditor = it }
    }

    fun remove(key: String): Unit = synchronized(lock) {
        val entry = entries[key] ?: return
        if (entry.currentEditor == null) removeEntry(entry)
    }

    fun removeEntry(entry: Entry) {
        // With readers open, the entry is only marked; the last LockingSource to close calls back
        // here.
        if (entry.lockingSourceCount > 0) {
            entry.zombie = true
            return
        }
        for (i in 0 until valueCount) {
            fileSystem.delete(entry.file(i))
            size -= entry.lengths[i]
        }
        entries.remove(entry.key)
        journal("REMOVE", entry.key)
    }

    private fun trimToSize() {
        // The map is copied first because removeEntry changes it; entries being edited or already
        // zombie are skipped, so size can stay above maxSize.
        for (entry in entries.values.toList()) {
            if (size <= maxSize) break
            if (!entry.zombie && entry.currentEditor == null) removeEntry(entry)
        }
    }

    private fun journal(vararg parts: String) {
        fileSystem.appendingSink(journalFile).buffer().use { it.writeUtf8(parts.joinToString(" ") + "\n") }
    }

    class Snapshot(private val sources: List<Source>, val lengths: LongArray) {
        fun getSource(index: Int): Source = sources[index]
    }

    inner class Editor(private val entry: Entry) {
        fun newSink(index: Int): Sink = fileSystem.sink(entry.dirtyFile(index))

        fun commit() = synchronized(lock) {
            for (i in 0 until valueCount) {
                fileSystem.atomicMove(entry.dirtyFile(i), entry.file(i))
                val length = fileSystem.metadata(entry.file(i)).size ?: 0L
                // Adds the change in length; for example, old 100 and new 150 bytes add 50.
                size += length - entry.lengths[i]
                entry.lengths[i] = length
            }
            entry.currentEditor = null
            entry.readable = true
            journal("CLEAN", entry.key, entry.lengths.joinToString(" "))
            trimToSize()
        }

        fun abort() = synchronized(lock) {
            for (i in 0 until valueCount) fileSystem.delete(entry.dirtyFile(i))
            entry.currentEditor = null
            if (!entry.readable) entries.remove(entry.key)
        }
    }

    inner class Entry(val key: String) {
        val lengths = LongArray(valueCount)
        var readable = false
        var zombie = false
        var lockingSourceCount = 0
        var currentEditor: Editor? = null

        fun file(index: Int) = directory / "$key.$index"
        fun dirtyFile(index: Int) = directory / "$key.$index.tmp"

        // Where open files can't be deleted, each reader holds the entry until its source is closed
        fun newSource(index: Int): Source {
            val source = fileSystem.source(file(index))
            if (civilized) return source
            lockingSourceCount++
            return LockingSource(source, this@DiskLruCache, this)
        }
    }
}

/**
 * Deletes a file while it is still open; success means open files can be deleted, otherwise the
 * file is deleted after closing.
 */
internal fun FileSystem.isCivilized(file: Path): Boolean {
    sink(file).use {
        try {
            delete(file)
            return true
        } catch (_: IOException) {
            // We couldn't delete the file while it was open.
        }
    }

    // Delete the file we created now that it is closed.
    delete(file)
    return false
}

internal fun LongArray.cloneArray(): LongArray {
    val toReturn = LongArray(size)
    for (i in toReturn.indices) {
        toReturn[i] = this[i]
    }
    return toReturn
}
