/*
 * Stores, reads back and removes file contents by string key as okio streams.
 */
package vet.inpulse.shared.repository

import okio.Source

interface FileCache {
    suspend fun readFromCache(key: String?): Source?
    suspend fun writeToCache(key: String, content: Source)
    suspend fun removeFromCache(key: String)
}
