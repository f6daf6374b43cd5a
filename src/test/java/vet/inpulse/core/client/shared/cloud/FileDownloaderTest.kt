/*
 * Tests both FileDownloader implementations: ClientFileDownloader over a Ktor mock engine, and
 * FileSystemFileDownloader, which maps URLs under a storage base onto paths in a file system. Each
 * test downloads into an in-memory buffer, checks the progress states and the written bytes, and
 * reads remote headers. It then checks that a missing file ends the flow with Failed.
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
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import okio.Path.Companion.toPath
import okio.fakefilesystem.FakeFileSystem
import vet.inpulse.core.client.shared.cloud.impl.ClientFileDownloader
import vet.inpulse.core.client.shared.cloud.impl.FileSystemFileDownloader
import vet.inpulse.shared.cloud.DownloadProgress

class FileDownloaderTest {
    @Test
    fun `client downloader reports progress, writes the body and reads headers`() = runBlocking {
        val downloader = ClientFileDownloader(HttpClient(MockEngine { request ->
            if (request.url.encodedPath == "/file.bin") {
                // Only /file.bin exists; every other path answers 404, which drives the failure
                // checks below.
                respond("0123456789", headers = headersOf(HttpHeaders.ContentLength, "10"))
            } else {
                respondError(HttpStatusCode.NotFound)
            }
        }))
        val sink = Buffer()

        val progress = downloader.downloadWithProgress("http://storage.test/file.bin", sink).toList()

        // With a 10-byte body and a Content-Length of 10, the progress is expected in a single
        // step: NotStarted, Downloading(10, 10), Completed.
        assertEquals(
            listOf(DownloadProgress.NotStarted, DownloadProgress.Downloading(10, 10), DownloadProgress.Completed),
            progress,
        )
        assertEquals("0123456789", sink.readUtf8())
        // Headers are looked up here with the HTTP capitalization, while the file system
        // downloader's headers below use lowercase keys.
        assertEquals(listOf("10"), downloader.getRemoteHeaders("http://storage.test/file.bin").getOrThrow()["Content-Length"])
        assertTrue(downloader.getRemoteHeaders("http://storage.test/missing.bin").isFailure)
        val fileSystem = FakeFileSystem()
        // The failure case writes into a fake file, which is deleted afterwards.
        val failed = downloader.downloadWithProgress("http://storage.test/missing.bin", fileSystem.sink("/a".toPath()))
        assertIs<DownloadProgress.Failed>(failed.toList().last())
        fileSystem.delete("/a".toPath())
    }

    @Test
    fun `file system downloader copies the file under the storage url and gives its headers`() = runBlocking<Unit> {
        val fileSystem = FakeFileSystem()
        fileSystem.createDirectories("/firmwares".toPath())
        fileSystem.write("/firmwares/a.bin".toPath()) { writeUtf8("firmware a") }
        val downloader = FileSystemFileDownloader(fileSystem, Url("http://storage.test"))
        val sink = Buffer()

        val progress = downloader.downloadWithProgress("http://storage.test/firmwares/a.bin", sink).toList()

        assertEquals(DownloadProgress.Completed, progress.last())
        assertEquals("firmware a", sink.readUtf8())
        val headers = downloader.getRemoteHeaders("http://storage.test/firmwares/a.bin").getOrThrow()
        // The etag is expected to be the hex MD5 of the content, and content-length its byte
        // count, which is 10 here.
        assertEquals(listOf("firmware a".encodeUtf8().md5().hex()), headers["etag"])
        assertEquals(listOf("10"), headers["content-length"])
        // b.bin was never written, so this download must end with Failed.
        val missing = downloader.downloadWithProgress("http://storage.test/firmwares/b.bin", fileSystem.sink("/b".toPath()))
        assertIs<DownloadProgress.Failed>(missing.toList().last())
        fileSystem.delete("/b".toPath())
    }
}
