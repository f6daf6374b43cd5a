/*
 * Computes a file's MD5 as lowercase hex by reading it through a hashing source into a sink that
 * discards the bytes; reading everything is what feeds the hash.
 */
package vet.inpulse.shared.utils

import okio.FileSystem
import okio.HashingSource
import okio.Path
import okio.blackholeSink
import okio.buffer
import okio.use

fun Path.calculateMd5(fileSystem: FileSystem): String =
    HashingSource.md5(fileSystem.source(this)).use { source ->
        source.buffer().readAll(blackholeSink())
        source.hash.hex()
    }
