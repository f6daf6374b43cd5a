/*
 * Resolves the newest firmware description for a hardware byte and downloads firmware files,
 * keeping two in-memory caches. getLatestFirmwareInfo reads a per-hardware map and refills it from
 * the server only on a miss. download streams a file to disk and, once a download completes,
 * records the file against its firmware info so getCachedFirmwareFileOrNull can return it.
 * Switching the beta channel empties the info map so that the next lookup fetches again.
 */
package vet.inpulse.core.client.shared.cloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.plugins.Charsets
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.Url

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

import okio.FileSystem
import okio.Path

import vet.inpulse.core.client.shared.cloud.CloudFirmwareInfo
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.log.LoggerInterface

class RealFirmwareGetter(
    client: HttpClient,
    val fileDownloader: FileDownloader,
    val remoteBaseUrl: Url = defaultRemoteBaseUrl,
) : FirmwareGetter {

    private val logger: LoggerInterface = apiLogModule.getLogger("RealFirmwareGetter")

    /**
     * Builds a configured copy of the given client with UTF-8 charset support and JSON content
     * negotiation.
     */
    internal val client = client.config {
        Charsets { register(Charsets.UTF_8) }
        install(ContentNegotiation) { kotlinxSerializationJson() }
    }
    override val useBetaChannel: MutableStateFlow<Boolean> = MutableStateFlow(false)

    override fun setUseBetaChannel(useBeta: Boolean) {
        // Returning early on an unchanged value keeps a still-valid cache from being discarded.
        if (useBetaChannel.value == useBeta) return
        lastFirmwareInfos.clear()
        useBetaChannel.update { useBeta }
    }

    private val lastFirmwareInfos = mutableMapOf<Byte, CloudFirmwareInfo>()
    private val lastFirmwareFiles = mutableMapOf<CloudFirmwareInfo, Path>()

    private suspend fun updateLastFirmwareInfos() {
        getLastFirmwareInfosFromServer()
            .onSuccess { newLastInfos ->
                logger.d { "Got new firmware infos from server: $newLastInfos" }
                // Clearing first drops hardware the server no longer lists. associateBy keeps the
                // last entry per key, so two infos with hardware 3 leave only the later one. On
                // failure the old map stays untouched.
                lastFirmwareInfos.clear()
                lastFirmwareInfos.putAll(newLastInfos.associateBy { it.hardware.toByte() })
            }
            .onFailure {
                logger.w(it) { "Failed to get last firmware infos from server (remoteBaseUrl: $remoteBaseUrl)" }
            }
    }

    /**
     * The fetch runs on the IO dispatcher.
     */
    private suspend fun getLastFirmwareInfosFromServer(): Result<List<CloudFirmwareInfo>> =
        withContext(Dispatchers.IO, LastFirmwareInfosFetcher(this))

    override suspend fun getLatestFirmwareInfo(hwByte: Byte): CloudFirmwareInfo {
        // A miss triggers exactly one refresh. If the byte is still absent afterwards, error
        // throws IllegalStateException.
        var result = lastFirmwareInfos[hwByte]
        if (result == null) {
            updateLastFirmwareInfos()
            result = lastFirmwareInfos[hwByte]
        }
        if (result == null) {
            error("No firmware available for $hwByte (on $remoteBaseUrl)")
        }
        return result
    }

    override fun getCachedFirmwareFileOrNull(
        info: CloudFirmwareInfo,
    ): Path? = lastFirmwareFiles[info]

    override fun download(
        info: CloudFirmwareInfo,
        firmwareFile: Path,
    ): Flow<DownloadProgress> {
        val uri = "$remoteBaseUrl/${info.path}"
        return fileDownloader.downloadWithProgress(
            uri,
            FileSystem.SYSTEM.sink(firmwareFile)
        ).onEach { progress ->
            if (progress is DownloadProgress.Completed) {
                // The path is recorded only on Completed, so partial or failed downloads are never
                // returned as cached.
                lastFirmwareFiles[info] = firmwareFile
            }
        }
    }

    companion object {
        val defaultRemoteBaseUrl = Url("https://downloads.example/firmwares")
    }
}
