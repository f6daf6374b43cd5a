package vet.inpulse.core.client.shared.cloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import okio.Sink
import java.io.IOException
import vet.inpulse.core.client.shared.cloud.copyBodyToSink

/**
 * Collects an [HttpResponse] to an [okio.Sink].
 *
 * @property url The URL of the file being downloaded.
 * @property sink The Okio sink to write the file contents to.
 * @param onChunkReceived A callback function that is called when a chunk of data is received.
 * The first parameter is the total number of bytes downloaded so far,
 * and the second parameter is the total number of bytes to download (if known).
 */
internal class ResponseSinkCollector(
    private val url: String,
    private val sink: Sink,
    private val onChunkReceived: suspend (downloadedBytes: Long, totalBytes: Long?) -> Unit,
) : suspend (HttpResponse) -> Unit {
    /**
     * Collects the response body to the sink and reports progress through [onChunkReceived].
     *
     * @param response The HTTP response to collect and write to the sink.
     * @throws IOException if the response status is not a success.
     */
    override suspend fun invoke(response: HttpResponse) {
        // The status is checked before any byte is copied, so a failed response leaves the sink
        // empty.
        if (!response.status.isSuccess()) {
            throw IOException("Failed to download $url (status ${response.status.value})")
        }

        // The sink is not closed here; closing it stays with the caller.
        response.copyBodyToSink(sink, onChunkReceived)
    }
}
