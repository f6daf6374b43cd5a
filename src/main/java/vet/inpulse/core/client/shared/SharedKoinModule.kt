/*
 * Registers a single FirmwareGetter in a Koin module, built from the container's HttpClient and
 * FileDownloader plus a firmware storage URL that callers may override.
 */
package vet.inpulse.core.client.shared

import io.ktor.client.HttpClient
import io.ktor.http.Url
import org.koin.dsl.module
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.core.client.shared.cloud.impl.RealFirmwareGetter
import vet.inpulse.shared.cloud.FileDownloader

fun sharedKoinModule(
    firmwaresStorageUrl: Url = RealFirmwareGetter.defaultRemoteBaseUrl,
) = module {
    single<FirmwareGetter> {
        RealFirmwareGetter(
            get<HttpClient>(),
            get<FileDownloader>(),
            firmwaresStorageUrl
        )
    }
}
