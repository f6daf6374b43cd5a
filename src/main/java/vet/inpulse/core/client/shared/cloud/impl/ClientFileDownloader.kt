/*
 * Downloads a URL into an okio Sink with Ktor, reporting progress as a flow, and fetches a URL's
 * headers with a HEAD request. A download emits NotStarted, then runs the GET on the IO
 * dispatcher, handing the response to a collector that writes to a buffered sink and calls a
 * reporter built on the flow's channel. It then emits Completed, or logs and emits Failed on any
 * exception.
 */
package vet.inpulse.core.client.shared.cloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.head
import io.ktor.client.request.prepareGet
import io.ktor.http.isSuccess
import io.ktor.util.toMap
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext
import okio.Sink
import okio.buffer
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.log.LoggerInterface

class ClientFileDownloader(private val client: HttpClient) : FileDownloader {
    private val logger: LoggerInterface = apiLogModule.getLogger(this::class)

    override fun downloadWithProgress(url: String, output: Sink): Flow<DownloadProgress> =
        channelFlow {
            try {
                send(DownloadProgress.NotStarted)
                // use closes the buffered sink, flushing into output, even when the download
                // throws, so Completed follows the final write.
                output.buffer().use { sink ->
                    downloadInternal(url, sink, DownloadProgressReporter(this))
                }
                send(DownloadProgress.Completed)
            } catch (ex: Exception) {
                logger.w(ex) { "Failed to download file: $url" }
                send(DownloadProgress.Failed(ex))
            }
        }

    private suspend fun downloadInternal(
        url: String,
        sink: Sink,
        onChunkReceived: suspend (Long, Long?) -> Unit,
    ) {
        // Runs the request and the sink writes on the IO dispatcher.
        withContext(coroutineContext + Dispatchers.IO) {
            client.prepareGet(url)
                .execute(ResponseSinkCollector(url, sink, onChunkReceived))
        }
    }

    override suspend fun getRemoteHeaders(url: String): Result<Map<String, List<String>>> =
        withContext(Dispatchers.IO) {
            try {
                val response = client.head(url)
                if (response.status.isSuccess()) {
                    Result.success(response.headers.toMap())
                } else {
                    // Throwing lets the catch below return a non-success status as the same failed
                    // Result as a network error.
                    throw IOException("Failed to get remote headers from $url (status ${response.status.value})")
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
}
