/*
 * Turns a failed HTTP response into a throwable, serializable error. fromResponse first reads the
 * body as this class; if that fails, it builds one from the response status, request path and
 * response time. The message then comes from parseMessageFromBody, which tries a smaller JSON
 * shape holding only a message and falls back to the raw body text.
 */
package vet.inpulse.core.client.shared.cloud

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
public data class ApiException(
    val status: Int,
    val path: String? = null,
    val error: String? = null,

    override val message: String?,
    val timestamp: String? = null,
    val trace: String? = null
) : Exception(message) {
    /**
     * Derived from status rather than read from input: 401 gives true, while 403 or 500 give
     * false.
     */
    @SerialName("unauthorized")
    val unauthorized: Boolean = status == HttpStatusCode.Unauthorized.value

    companion object {
        val json = Json { ignoreUnknownKeys = true }
        public suspend fun fromResponse(response: HttpResponse): ApiException {
            try {
                // A body that decodes without error is returned as is, keeping its own status.
                return response.body<ApiException>()
            } catch (_: Exception) {
                // Body is not an ApiException; build one from the response itself
                return ApiException(
                    status = response.status.value,
                    path = response.request.url.encodedPath,
                    error = response.status.description,
                    message = parseMessageFromBody(response),
                    timestamp = response.responseTime.timestamp.toString(),
                    trace = null
                )
            }
        }

        @Serializable
        private data class IncloudExceptionResponse(
            val message: String?,
        )

        private suspend fun parseMessageFromBody(response: HttpResponse): String {
            return try {
                val jsonData = response.body<IncloudExceptionResponse>()
                // A message field that decodes as null yields "Unknown error" rather than a null
                // message.
                jsonData.message ?: "Unknown error"
            } catch (ex: Exception) {
                "Failed to parse body response to ApiException: ${response.bodyAsText()} - ${ex.message}"
            }

        }
    }
}
