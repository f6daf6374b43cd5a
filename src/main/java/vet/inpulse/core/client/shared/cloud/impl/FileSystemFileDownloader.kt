/*
 * Serves downloads from a local okio FileSystem instead of the network. Each URL becomes a path by
 * deleting every occurrence of the object storage URL text from it. downloadWithProgress copies
 * the whole file into the caller's sink inside a channel flow. It emits NotStarted, then fixed 0/1
 * and 1/1 progress, then Completed, or Failed on any exception. getRemoteHeaders builds HTTP-style
 * headers from file metadata.
 */
package vet.inpulse.core.client.shared.cloud.impl

import io.ktor.http.Url
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.Sink
import okio.buffer
import okio.use
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.calculateMd5

class FileSystemFileDownloader(
    private val fileSystem: FileSystem,
    private val objectStorageUrl: Url,
) : FileDownloader {
    val logger: LoggerInterface = coreLogModule.getLogger(this::class)

    /**
     * The copy happens in one writeAll call, so progress only reports the fractions 0/1 and 1/1,
     * never byte counts. The caller's sink is closed when the copy ends, even if opening or
     * reading the file throws.
     */
    override fun downloadWithProgress(url: String, output: Sink): Flow<DownloadProgress> = channelFlow {
        send(DownloadProgress.NotStarted)

        try {
            // Emit initial progress
            send(DownloadProgress.Downloading(0, 1))

            // Convert URL to file path by removing the object storage prefix
            val filePath = url.replace(objectStorageUrl.toString(), "").toPath()

            // Read and write data
            output.buffer().use { sinkBuffer ->
                fileSystem.source(filePath).buffer().use { source ->
                    sinkBuffer.writeAll(source)
                }
            }

            // Emit final progress
            send(DownloadProgress.Downloading(1, 1))
            send(DownloadProgress.Completed)
        } catch (e: Exception) {
            // Errors are logged and emitted as Failed instead of being rethrown, so collectors see
            // the flow end normally.
            logger.e(e) { "Failed to download file (from resource): $url" }
            send(DownloadProgress.Failed(e))
        }
    }

    override suspend fun getRemoteHeaders(url: String): Result<Map<String, List<String>>> {
        // Any failure, such as a missing file, comes back as a failed Result instead of a throw.
        return runCatching {
            // Convert URL to file path by removing the object storage prefix
            val filePath = url.replace(objectStorageUrl.toString(), "").toPath()

            val metadata = fileSystem.metadata(filePath)
            // The value is null when the file system reports no modification time, and then
            // last-modified is left out of the map.
            val lastModified =
                metadata.lastModifiedAtMillis
                    ?.let { Instant.fromEpochMilliseconds(it).format(DateTimeComponents.Formats.RFC_1123) }

            // Header names are lower-case, and each value is a one-element list.
            buildMap<String, List<String>> {
                put("etag", listOf(filePath.calculateMd5(fileSystem).toString()))
                put("content-length", listOf(metadata.size.toString()))

                lastModified?.let {
                    put("last-modified", listOf(it))
                }
            }
        }
    }
}
