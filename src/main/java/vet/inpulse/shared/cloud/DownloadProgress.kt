/*
 * Models a download's states: not started, in progress with byte counts, completed, or failed with
 * its exception.
 */
package vet.inpulse.shared.cloud

sealed interface DownloadProgress {
    data object NotStarted : DownloadProgress
    data class Downloading(val downloadedBytes: Long, val totalBytes: Long?) : DownloadProgress
    data object Completed : DownloadProgress
    data class Failed(val exception: Exception) : DownloadProgress
}
