// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.tsp.TSPException
import org.bouncycastle.tsp.TimeStampRequestGenerator
import org.bouncycastle.tsp.TimeStampResponse
import org.bouncycastle.tsp.TimeStampToken
import java.io.IOException
import java.math.BigInteger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration

/** An RFC 3161 time-stamping authority reached over HTTP at [url], asked for time stamps under [policy] if given. */
class TimestampServer(val url: URI, private val policy: String?) {
    /**
     * A time stamp token over [digest], a hash made with [digestAlgorithm] (SHA-256 by default), with the
     * authority's certificate included.
     */
    fun timestamp(digest: ByteArray, digestAlgorithm: ASN1ObjectIdentifier = NISTObjectIdentifiers.id_sha256): TimeStampToken {
        val generator = TimeStampRequestGenerator().apply {
            setCertReq(true)
            if (policy != null) setReqPolicy(ASN1ObjectIdentifier(policy))
        }
        val request = generator.generate(digestAlgorithm, digest, BigInteger(64, SecureRandom()))
        val httpRequest = HttpRequest.newBuilder(url)
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/timestamp-query")
            .POST(HttpRequest.BodyPublishers.ofByteArray(request.encoded))
            .build()
        val response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).followRedirects(HttpClient.Redirect.NORMAL).build()
            .send(httpRequest, HttpResponse.BodyHandlers.ofByteArray())
        if (response.statusCode() != 200) throw IOException("The time-stamping server $url answered with HTTP status ${response.statusCode()}.")
        try {
            val stamp = TimeStampResponse(response.body())
            stamp.validate(request)
            return stamp.timeStampToken ?: throw IOException("The time-stamping server $url refused the request: ${stamp.statusString ?: stamp.status}")
        } catch (e: TSPException) {
            throw IOException("The time-stamping server $url sent an invalid response: ${e.message}", e)
        }
    }
}
