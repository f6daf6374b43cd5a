/*
 * Serializable firmware description holding device, hardware, version and path.
 */
package vet.inpulse.core.client.shared.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudFirmwareInfo(
    val device: String,
    val hardware: Int,
    val version: Int,
    val path: String,
)
