/*
 * Fetches a JSON array of firmware descriptions with the getter's HTTP client and returns it as a
 * Result, so callers using it as a suspend function never see a thrown error.
 */
package vet.inpulse.core.client.shared.cloud.impl

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.client.shared.cloud.CloudFirmwareInfo

// Downloads the latest firmware list from the stable or beta channel; any exception becomes a failed Result.
internal class LastFirmwareInfosFetcher(
    private val getter: RealFirmwareGetter
) : suspend (CoroutineScope) -> Result<List<CloudFirmwareInfo>> {

    override suspend fun invoke(scope: CoroutineScope): Result<List<CloudFirmwareInfo>> {
        return try {
            // The channel flag is read on every call, so switching it changes which file the next
            // fetch downloads.
            val jsonFile = if (getter.useBetaChannel.value) "latest_firmwares.beta.json" else "latest_firmwares.json"
            val url = "${getter.remoteBaseUrl}/$jsonFile"
            val response = getter.client.get(url) {
                contentType(ContentType.Application.Json)
            }
            if (!response.status.isSuccess()) {
                // A non-2xx status becomes an ApiException, which the catch below returns as a
                // failure.
                throw ApiException.fromResponse(response)
            }
            val jsonString = response.bodyAsText()
            // The default Json configuration rejects unknown keys, so an extra field in the file
            // also gives a failure.
            Result.success(Json.decodeFromString<List<CloudFirmwareInfo>>(jsonString))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
