package vet.inpulse.core.client.shared.cache.internal

import java.io.IOException

import okio.FileSystem
import okio.Path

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
