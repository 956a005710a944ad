// Stand-in for the maker's utility library (hydraulic.utils.grabbag): only the members this program calls.
package hydraulic.utils.grabbag

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** An HTTP answer other than success. */
class HTTPException(val statusCode: Int, val uri: URI, val body: String?) : Exception("HTTP $statusCode from $uri")

/** Plain HTTP requests over java.net.http. Connection failures surface as the client's IOExceptions (ConnectException and so on). */
object HTTP {
    private val client: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).followRedirects(HttpClient.Redirect.NORMAL).build()
    }

    /** A request builder for [uri] with the program's usual settings. */
    @JvmStatic
    fun httpRequest(uri: URI): HttpRequest.Builder =
        HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(5)).header("User-Agent", "conveyor")

    /** The body of a GET; any status but 2xx throws [HTTPException]. */
    @JvmStatic
    fun requestAsString(uri: URI): String {
        val response = client.send(httpRequest(uri).GET().build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw HTTPException(response.statusCode(), uri, response.body())
        return response.body()
    }

    @JvmStatic
    fun head(uri: URI): HttpResponse<String> =
        client.send(httpRequest(uri).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())

    /** Whether a HEAD of [uri] succeeds: true for 2xx, false for 404, and [HTTPException] for anything else. */
    @JvmStatic
    fun exists(uri: URI): Boolean {
        val status = head(uri).statusCode()
        return when {
            status in 200..299 -> true
            status == 404 -> false
            else -> throw HTTPException(status, uri, null)
        }
    }
}
