/*
 * Tests a FirmwareGetter built by the shared Koin module over a Ktor mock engine. The engine
 * serves a stable and a beta firmware list under /firmwares but only the stable firmware file. A
 * lookup picks the entry for a hardware byte from the list of the chosen channel, and a failed
 * list or an unknown hardware byte throws IllegalStateException. A download is remembered as the
 * cached file only when it completes.
 */
package vet.inpulse.core.client.shared.cloud

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.headersOf
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import vet.inpulse.core.client.shared.cloud.impl.ClientFileDownloader
import vet.inpulse.core.client.shared.sharedKoinModule
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.shared.cloud.FileDownloader

class FirmwareGetterTest {
    private val stable = CloudFirmwareInfo("monitor", 1, 7, "monitor-7.bin")
    private val beta = CloudFirmwareInfo("monitor", 1, 8, "monitor-8.bin")
    /**
     * The first test changes this to make both list endpoints fail. JUnit creates a new instance
     * for each test, so each test starts at OK.
     */
    private var listStatus = HttpStatusCode.OK

    private val engine = MockEngine { request ->
        val json = headersOf(HttpHeaders.ContentType, "application/json")
        when (request.url.encodedPath) {
            "/firmwares/latest_firmwares.json" ->
                respond("""[{"device":"monitor","hardware":1,"version":7,"path":"monitor-7.bin"}]""", listStatus, json)
            "/firmwares/latest_firmwares.beta.json" ->
                respond("""[{"device":"monitor","hardware":1,"version":8,"path":"monitor-8.bin"}]""", listStatus, json)
            "/firmwares/monitor-7.bin" -> respond("firmware 7")
            else -> respondError(HttpStatusCode.NotFound)
        }
    }

    /**
     * Resolves the getter from a Koin application holding the mock client, a ClientFileDownloader
     * and the shared module pointed at the firmware base URL.
     */
    private val getter = koinApplication {
        modules(
            module {
                single { HttpClient(engine) }
                single<FileDownloader> { ClientFileDownloader(get()) }
            },
            sharedKoinModule(Url("http://storage.test/firmwares")),
        )
    }.koin.get<FirmwareGetter>()

    @Test
    fun `finds the latest firmware of a hardware byte and throws for an unknown one or a failed list`() = runBlocking<Unit> {
        listStatus = HttpStatusCode.InternalServerError
        // A 500 on the list makes the lookup throw rather than return null.
        assertFailsWith<IllegalStateException> { getter.getLatestFirmwareInfo(1) }

        listStatus = HttpStatusCode.OK
        assertEquals(stable, getter.getLatestFirmwareInfo(1))
        // Hardware 9 appears in no list.
        assertFailsWith<IllegalStateException> { getter.getLatestFirmwareInfo(9) }
    }

    @Test
    fun `reads the beta list on the beta channel`() = runBlocking {
        getter.setUseBetaChannel(true)
        // On the beta channel, hardware 1 resolves to version 8 from the beta list.
        assertEquals(beta, getter.getLatestFirmwareInfo(1))
    }

    @Test
    fun `downloads a firmware file and remembers it only when completed`(@TempDir dir: Path) = runBlocking {
        val file = dir.resolve("firmware.bin")
        val progress = getter.download(stable, file.toOkioPath()).toList()
        assertEquals(DownloadProgress.Completed, progress.last())
        assertEquals("firmware 7", file.toFile().readText())
        assertEquals(file.toOkioPath(), getter.getCachedFirmwareFileOrNull(stable))

        // monitor-8.bin is not served, so the beta download fails and must not be recorded as
        // cached.
        assertIs<DownloadProgress.Failed>(getter.download(beta, dir.resolve("beta.bin").toOkioPath()).toList().last())
        assertNull(getter.getCachedFirmwareFileOrNull(beta))
    }
}
