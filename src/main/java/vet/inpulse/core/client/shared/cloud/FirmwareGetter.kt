/*
 * Declares lookup of the latest firmware by hardware byte, a cached file check, a download
 * reporting progress, and a beta channel switch.
 */
package vet.inpulse.core.client.shared.cloud

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import okio.Path

import vet.inpulse.shared.cloud.DownloadProgress

interface FirmwareGetter {
    suspend fun getLatestFirmwareInfo(hwByte: Byte): CloudFirmwareInfo?
    fun getCachedFirmwareFileOrNull(info: CloudFirmwareInfo): Path?
    fun download(info: CloudFirmwareInfo, firmwareFile: Path): Flow<DownloadProgress>

    val useBetaChannel: StateFlow<Boolean>
    fun setUseBetaChannel(useBeta: Boolean)
}
