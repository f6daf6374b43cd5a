/*
 * Contract for streaming a URL into an okio sink as a flow of progress states, and for fetching
 * the URL's headers.
 */
package vet.inpulse.shared.cloud

import kotlinx.coroutines.flow.Flow
import okio.Sink

interface FileDownloader {
    fun downloadWithProgress(url: String, output: Sink): Flow<DownloadProgress>
    suspend fun getRemoteHeaders(url: String): Result<Map<String, List<String>>>
}
