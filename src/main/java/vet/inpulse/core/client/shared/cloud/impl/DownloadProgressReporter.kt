package vet.inpulse.core.client.shared.cloud.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.shared.cloud.DownloadProgress

/**
 * Reports [DownloadProgress] updates to a [ProducerScope] of a channel flow.
 *
 * @property producerScope The [ProducerScope] to report updates to.
 */
internal class DownloadProgressReporter(
    private val producerScope: ProducerScope<DownloadProgress>,
) : suspend (Long, Long?) -> Unit {
    /**
     * Sends a [DownloadProgress.Downloading] update to the [producerScope].
     *
     * @param downloadedBytes The number of bytes downloaded so far.
     * @param totalBytes The total number of bytes to download (if known).
     */
    override suspend fun invoke(downloadedBytes: Long, totalBytes: Long?) {
        // trySend never suspends: when the channel is full or closed, the update is dropped and
        // the download carries on.
        producerScope.trySend(
            DownloadProgress.Downloading(
                downloadedBytes,
                totalBytes,
            )
        )
    }
}
