// Replacement for outside code: a suspending HTTP client over the JDK's java.net.http.
package ai.grazie.client.common

import kotlinx.coroutines.future.await
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class SuspendableHTTPClient(private val client: HttpClient = HttpClient.newHttpClient()) {
    /** Posts [body] and gives the response body of a 200 answer as a stream. */
    suspend fun post(url: String, body: ByteArray, headers: Map<String, String>): InputStream {
        val request = HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .apply { headers.forEach { (name, value) -> header(name, value) } }.build()
        val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).await()
        check(response.statusCode() == 200) { "HTTP ${response.statusCode()} from $url" }
        return response.body()
    }
}
