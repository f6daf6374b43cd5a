/*
 * Runs the firmware flow against a real storage URL with a CIO Ktor client. Koin wires the client,
 * a ClientFileDownloader and the shared module. The program then prints the latest firmware, its
 * download progress, the cached path and the remote headers, repeats the lookup on the beta
 * channel, and round-trips the file through a disk cache inside the output folder.
 */
package vet.inpulse.core.client.shared.example

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import vet.inpulse.core.client.shared.cache.DiskLruFileCache
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.core.client.shared.cloud.impl.ClientFileDownloader
import vet.inpulse.core.client.shared.sharedKoinModule
import vet.inpulse.shared.cloud.FileDownloader

// Looks up, downloads and caches the latest firmware of a hardware byte.
// Arguments: the firmware storage URL, a hardware byte, an output folder.
fun main(args: Array<String>) = runBlocking {
    // Destructuring needs at least three arguments; with fewer it throws an index exception.
    val (storageUrl, hardware, output) = args
    val koin = startKoin {
        modules(
            module {
                single { HttpClient(CIO) }
                single<FileDownloader> { ClientFileDownloader(get()) }
            },
            sharedKoinModule(Url(storageUrl)),
        )
    }.koin
    val firmwareGetter = koin.get<FirmwareGetter>()
    val outputFolder = output.toPath()
    FileSystem.SYSTEM.createDirectories(outputFolder)
    try {
        // hardware.toByte() throws NumberFormatException for text that is not an integer in
        // -128..127.
        val info = firmwareGetter.getLatestFirmwareInfo(hardware.toByte())!!
        println("Latest firmware: $info")

        val file = outputFolder / info.path
        firmwareGetter.download(info, file).collect { println("Download: $it") }
        println("Cached firmware file: ${firmwareGetter.getCachedFirmwareFileOrNull(info)}")
        println("Remote headers: ${koin.get<FileDownloader>().getRemoteHeaders("$storageUrl/${info.path}").getOrThrow()}")

        firmwareGetter.setUseBetaChannel(true)
        println("Latest beta firmware: ${firmwareGetter.getLatestFirmwareInfo(hardware.toByte())}")

        // The cache lives in a cache subfolder of the output folder, next to the downloaded file.
        val cache = DiskLruFileCache(outputFolder / "cache")
        cache.writeToCache(info.path, FileSystem.SYSTEM.source(file))
        // Reads the whole entry to report its size in bytes; the size is null if the cache gives
        // back no entry.
        val size = cache.readFromCache(info.path)?.buffer()?.use { it.readByteString().size }
        println("Read $size bytes of ${info.path} back from the cache")
    } catch (e: IllegalStateException) {
        println(e.message)
    } finally {
        // The client is closed and Koin is stopped even when a step throws.
        koin.get<HttpClient>().close()
        stopKoin()
    }
}
