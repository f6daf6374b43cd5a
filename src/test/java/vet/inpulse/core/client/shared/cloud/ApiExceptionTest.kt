/*
 * Tests ApiException.fromResponse against Ktor mock responses. A JSON error body maps to the
 * status, path, error and message fields, and a 401 status sets unauthorized. A plain-text body
 * still gives an exception that carries the response status, the request path and the body text.
 */
package vet.inpulse.core.client.shared.cloud

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ApiExceptionTest {
    private fun client(body: String, status: HttpStatusCode, contentType: String) = HttpClient(MockEngine {
        respond(body, status, headersOf(HttpHeaders.ContentType, contentType))
    }) {
        // Installs kotlinx JSON so the error body can be decoded by content type.
        install(ContentNegotiation) { kotlinxSerializationJson() }
    }

    @Test
    fun `a json error body gives its fields`() = runBlocking {
        // The extra field is not one of the exception's fields, so decoding must ignore unknown
        // keys for this to succeed.
        val body = """{"status":401,"path":"/devices","error":"Unauthorized","message":"Token expired","extra":1}"""
        val response = client(body, HttpStatusCode.Unauthorized, "application/json").get("http://api.test/devices")

        val exception = ApiException.fromResponse(response)

        assertEquals(ApiException(401, "/devices", "Unauthorized", "Token expired"), exception)
        assertTrue(exception.unauthorized)
    }

    @Test
    fun `a plain text body gives an exception built from the response`() = runBlocking {
        val response = client("gateway down", HttpStatusCode.BadGateway, "text/plain").get("http://api.test/devices")

        val exception = ApiException.fromResponse(response)

        assertEquals(502, exception.status)
        // The body has no path, so it is expected to come from the request URL.
        assertEquals("/devices", exception.path)
        assertFalse(exception.unauthorized)
        // Passing the message as the assertion text shows it when the check fails.
        assertTrue(exception.message!!.contains("gateway down"), exception.message)
    }
}
