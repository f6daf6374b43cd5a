/*
 * Copies an HTTP response body into an okio sink while reporting running byte counts, and sets up
 * Ktor content negotiation to use kotlinx JSON built from the shared cloud defaults.
 */
package vet.inpulse.core.client.shared.cloud

import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okio.Sink
import okio.buffer
import vet.inpulse.shared.cloud.defaultCloudConfiguration

/**
 * use closes the buffered sink, and with it the given sink, once copying ends or fails.
 */
internal suspend fun HttpResponse.copyBodyToSink(
    sink: Sink,
    onChunkReceived: suspend (readChars: Long, totalLength: Long?) -> Unit = { _, _ -> },
) = sink.buffer().use { bufferedSink ->
    var totalRead = 0L
    // This is null when the response has no Content-Length header.
    val totalContentLength = contentLength()

    bodyAsChannel().run {
        while (!isClosedForRead) {
            // Each pass takes at most 4096 bytes.
            val packet = readRemaining(4096)
            while (!packet.exhausted()) {
                val chunkData = packet.readByteArray()
                bufferedSink.write(chunkData)
                totalRead += chunkData.size
                // The first argument is the running total, so chunks of 4096 and 1000 bytes report
                // 4096 and then 5096.
                onChunkReceived(totalRead, totalContentLength)
            }
        }
    }
}

fun ContentNegotiationConfig.kotlinxSerializationJson(extraConfigs: JsonBuilder.() -> Unit = {}) {
    json(Json {
        defaultCloudConfiguration()
        // These run after the defaults, so they can override them.
        extraConfigs()
    })
}
