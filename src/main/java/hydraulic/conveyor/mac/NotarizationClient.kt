/*
 * Submits a zip archive to Apple's notary service, polls its verdict and downloads the issue log.
 * notarize hashes the file, posts the submission metadata, then uploads the bytes to the S3 bucket
 * and key named in the reply, using the temporary AWS credentials it carries. Authentication is
 * delegated to one of two TokenGenerator strategies picked by the public constructor; the token is
 * cached per instance and refreshed once when a call gets HTTP 401. API calls go through
 * sendAndReceive0, which retries 5xx replies and turns 403 replies into user-facing errors.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators

import hydraulic.app.printables.PrintUtils
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.ensureIsJCAKey
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.PrivateKey
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.util.Base64

import kotlin.io.use

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.tinylog.kotlin.Logger

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.io.ResettableInputStream
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.PutObjectRequest

/** A client for Apple's notarization service. */
@OptIn(ExperimentalSerializationApi::class)
class NotarizationClient private constructor(private val tokenGenerator: TokenGenerator, private val progress: ProgressReport.Tracker) {
    /**
     * Apple ID variant: the token comes from exchanging the Apple ID and app-specific password,
     * and every request also carries the team ID header.
     */
    constructor(appleID: String, teamID: String, appSpecificPassword: String, progress: ProgressReport.Tracker) : this(LegacyTokenGenerator(appleID, teamID, appSpecificPassword), progress)
    /**
     * API key variant: the key file is read while the generator is built, so a missing or unusable
     * key fails here with a UserError, before any request is sent.
     */
    constructor(keyId: String, issuerId: String, privateKeyFile: Path, progress: ProgressReport.Tracker) : this(AppStoreConnectKeyTokenGenerator(keyId, issuerId, privateKeyFile), progress)

    /**
     * Null until the first API call, then reused by every later call on this instance until a 401
     * forces a refresh.
     */
    private var authToken: String? = null

    /**
     * Fetches a token lazily, then allows exactly one refresh: a second 401 after the new token
     * propagates, as do all other error codes. Reusing the builder is possible because
     * sendAndReceive0 copies it before adding the Authorization header.
     */
    private fun sendAndReceive(builder: HttpRequest.Builder): ServerResponse {
        if (authToken == null) {
            authToken = tokenGenerator.fetchAuthToken()
        }
        try {
            return sendAndReceive0(builder, authToken)
        } catch (e: AppleServerException) {
            if (e.statusCode == 401) {
                Logger.debug { "Auth token was rejected, fetching a new one" }
                // Retry once after fetching a new auth token.
                authToken = tokenGenerator.fetchAuthToken()
                return sendAndReceive0(builder, authToken)
            } else {
                throw e
            }
        }
    }

    /**
     * Resolves path against the base URI, whose trailing slash makes "submissions/X" append rather
     * than replace the last segment. Only the generator's static headers are set here; the bearer
     * token is added per send.
     */
    private fun request(path: String): HttpRequest.Builder {
        val uri = uri.resolve(path)
        val builder = HTTP.httpRequest(uri)
                .header("Content-Type", "application/json")
        tokenGenerator.addHeaders(builder)
        return builder
    }

    /**
     * Maps Apple's status string to a tri-state: "Accepted" gives true, "Invalid" gives false, and
     * any other value gives null, which callers can treat as not finished. A 404 becomes
     * UnknownSubmission so an unknown ID can be told apart from other server failures.
     */
    fun status(submissionID: SubmissionID): Boolean? {
        Logger.debug { "Checking status of submission $submissionID" }
        val result = try {
            val builder = request("submissions/$submissionID")
            sendAndReceive(builder)["status"]
        } catch (e: AppleServerException) {
            if (e.statusCode == 404)
                throw UnknownSubmission(submissionID)
            else
                throw e
        }
        Logger.debug { "Submission status is $result" }
        return when (result) {
            "Accepted" -> true
            "Invalid" -> false
            else -> null
        }
    }

    fun fetchIssueLog(id: SubmissionID): IssueLog {
        val builder = request("submissions/$id/logs")
        // Two-step lookup: the API only returns a URL, and the log itself is fetched from it in a
        // second request.
        val url = sendAndReceive(builder)["developerLogUrl"]
        // This plain GET carries no auth headers and does not go through sendWithRetries, so a 5xx
        // fails at once.
        val req = HttpRequest.newBuilder(URI(url)).build()
        val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() != 200)
            throw AppleServerException(resp.statusCode(), "Could not fetch notarization log from $url")
        val log = json.decodeFromString<IssueLog>(resp.body())
        // An unexpected format version only warns; decoding already succeeded because unknown keys
        // are ignored.
        if (log.logFormatVersion != 1)
            PrintUtils.printWarning("Unknown Apple notarization log format version: ${log.logFormatVersion}")
        return log
    }

    /** Wrapper around the submission ID returned by Apple in the initial submission request */
    @JvmInline
    value class SubmissionID(val value: String) {
        override fun toString() = value
    }

    fun notarize(zipPath: Path): SubmissionID {
        // The raw MD5 bytes are kept because S3's Content-MD5 header needs them Base64-encoded,
        // while the submission JSON needs hex.
        val md5Bytes = zipPath.digestToByteArray("MD5")
        val md5 = md5Bytes.toHexString()
        val sha256 = zipPath.digestToByteArray("SHA-256").toHexString()

        val payloadJson =
            """
            {
              "submissionName": "${zipPath.fileName}",
              "md5": "$md5",
              "sha256": "$sha256",
              "notifications": []
            }
        """.trimIndent()

        // The finally block marks the indeterminate step as 1 of 1 even if the request throws, so
        // the progress display is not left spinning.
        val resp = try {
            progress.report(ProgressReport.createIndeterminate("Negotiating with Apple servers"))
            val builder = request("submissions").POST(HttpRequest.BodyPublishers.ofString(payloadJson))
            sendAndReceive(builder)
        } finally {
            progress.report(ProgressReport.create("Negotiating with Apple servers", 1, 1))
        }
        // A submission reply must carry an ID; without one this throws a NullPointerException.
        val subId = SubmissionID(resp.data.id!!)
        Logger.debug { "Submission ID is $subId" }
        val size = Files.size(zipPath)
        // Starts at 0 of size bytes; withProgress advances it as the SDK reads the stream.
        val progressInfo = ProgressReport.create("Uploading to Apple", size, 0, ProgressReport.Units.BYTES)
        progress.report(progressInfo)
        // ResettableInputStream supports mark and reset, so the AWS SDK can rewind the file if it
        // retries the upload.
        ResettableInputStream(zipPath.toFile()).use { inp ->
            val s3client = S3Client.builder()
                    .region(Region.US_WEST_2)
                    .credentialsProvider(StaticCredentialsProvider.create(AwsSessionCredentials.create(
                            resp["awsAccessKeyId"],
                            resp["awsSecretAccessKey"],
                            resp["awsSessionToken"]
                    )))
                    .build()
            // Closing the client after the single upload releases its connections; the outer use
            // closes the file stream.
            s3client.use { c ->
                c.putObject(
                    PutObjectRequest.builder()
                        .bucket(resp["bucket"])
                        .key(resp["object"])
                        .contentMD5(Base64.getEncoder().encodeToString(md5Bytes))
                        .build(),
                    RequestBody.fromInputStream(
                        StreamsAndIterators.withProgress(inp, progress, progressInfo),
                        size
                    )
                )
            }
        }
        // Returns once the upload finishes; the verdict must be obtained later via status.
        return subId
    }

    /**
     * Decoded shape of the developer log; issues may be absent, hence nullable.
     */
    @Serializable
    class IssueLog(
        val logFormatVersion: Int,
        val jobId: String,
        val status: String,
        val issues: List<Issue>?
    )

    @Serializable
    class Issue(val severity: String, val path: String, val message: String, val docUrl: String?) {
        /**
         * Renders, for example, "There was a problem of severity 'error' with a.app/x: msg See
         * <docUrl>", with the link part dropped when docUrl is null.
         */
        override fun toString(): String = "There was a problem of severity '$severity' with $path: $message" + (if (docUrl != null) " See $docUrl" else "")
    }

    /**
     * Generic JSON reply of the notary API; callers read string attributes through get.
     */
    @Serializable
    private class ServerResponse(
        val data: ServerResponseData,
        val meta: Map<String, String>
    ) {
        /**
         * A missing attribute is reported as an AppleServerException with code 200, so the request
         * succeeded but the body lacked what the caller needed.
         */
        operator fun get(name: String): String {
            if (name in data.attributes)
                return data.attributes[name]!!
            else
                throw AppleServerException(200, "Response did not contain the $name attribute.")
        }
    }

    /**
     * id defaults to null so replies without an ID still decode; notarize relies on it being
     * present.
     */
    @Serializable
    private class ServerResponseData(val type: String, val id: String? = null, val attributes: Map<String, String>)

    /**
     * Body of a 403 reply; only the first entry is used.
     */
    @Serializable
    private class ServerErrors(val errors: List<ServerError>)

    @Serializable
    private class ServerError(val title: String, val detail: String)

    /**
     * fetchAuthToken yields the bearer token; addHeaders adds per-request headers and is a no-op
     * by default.
     */
    private interface TokenGenerator {
        fun fetchAuthToken(): String
        fun addHeaders(req: HttpRequest.Builder): HttpRequest.Builder = req
    }

    class LegacyTokenGenerator(private val appleID: String, private val teamID: String, private val appSpecificPassword: String): TokenGenerator {
        override fun fetchAuthToken(): String {
            // HTTP Basic credential: Base64 of "appleID:password".
            val base64 = Base64.getEncoder().encodeToString("$appleID:$appSpecificPassword".toByteArray())

            // Exchange the Apple ID and app-specific password for an auth token.
            val uri = uri.resolve("asp")
            val builder = HTTP.httpRequest(uri)
                    .header("Content-Type", "application/json")
            addHeaders(builder)
            builder.header("X-Developer-Authorization", "Basic $base64")
            // Sent with a null token so no Authorization header is added; credentials travel in
            // X-Developer-Authorization and the reply's "token" attribute becomes the bearer
            // token.
            return sendAndReceive0(builder, null)["token"]
        }

        override fun addHeaders(req: HttpRequest.Builder): HttpRequest.Builder = req.header("X-Developer-Team-ID", teamID)
    }

    class AppStoreConnectKeyTokenGenerator(
        private val keyId: String,
        private val issuerId: String,
        privateKeyFile: Path
    ): TokenGenerator {
        /**
         * The file must yield exactly one KeyPair whose private half converts to a JCA PrivateKey;
         * zero pairs, several pairs or another key type all end in the UserError.
         */
        private val privateKey: PrivateKey = CryptographicFiles.loadFrom(privateKeyFile, null, true).filterIsInstance<KeyPair>().singleOrNull()
            ?.private?.ensureIsJCAKey() as? PrivateKey ?: throw UserError("Could not find private key in file: $privateKeyFile")
        /**
         * Builds an ES256 JWT as base64url(header).base64url(payload).base64url(signature), all
         * unpadded. It expires five minutes after issue, so a long session can hit a 401 and
         * sendAndReceive will mint a fresh one.
         */
        override fun fetchAuthToken(): String {
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val headerBytes = json.encodeToString(Header(keyId)).toByteArray()
            val header = b64.encodeToString(headerBytes)
            val now = Instant.now()
            val payload = json.encodeToString(Payload(issuerId, now.epochSecond, now.plus(Duration.ofMinutes(5)).epochSecond))
            val payloadBytes = payload.toByteArray()
            val encodedPayload = b64.encodeToString(payloadBytes)
            val headerAndPayload = "$header.$encodedPayload"
            // P1363 output is the raw r||s pair that JWS expects, not the DER encoding a plain
            // ECDSA signature would give.
            val sig = Signature.getInstance("SHA256withECDSAinP1363Format")
            sig.initSign(privateKey)
            sig.update(headerAndPayload.toByteArray())
            return headerAndPayload + "." + b64.encodeToString(sig.sign())
        }

        override fun addHeaders(req: HttpRequest.Builder): HttpRequest.Builder = req.header("Accept", "application/json")

        @Serializable
        private class Header(val kid: String) {
            // Without EncodeDefault, kotlinx.serialization omits properties left at their
            // defaults, so alg and typ would be missing from the header.
            @EncodeDefault val alg = "ES256"
            @EncodeDefault val typ = "JWT"
        }

        @Serializable
        private class Payload(val iss: String, val iat: Long, val exp: Long) {
            /**
             * Same reason: aud has a default value and would otherwise not be encoded.
             */
            @EncodeDefault val aud = "appstoreconnect-v1"
        }
    }

    class UnknownSubmission(submissionID: SubmissionID) : Exception("Submission $submissionID isn't recognized by Apple")

    /**
     * Being a UserError, this is shown as an actionable message with Apple's title and detail.
     */
    class Unauthorized(val title: String, detail: String) :
        UserError("The Apple notarization service is refusing access: $title\n$detail")

    companion object {
        /**
         * The base URL can be overridden with a system property; the override needs a trailing
         * slash for resolve to append paths.
         */
        private val uri = URI.create(System.getProperty("conveyor.apple-notary-url", "https://appstoreconnect.apple.com/notary/v2/"))
        private val http = HttpClient.newHttpClient()
        /**
         * A getter, so each access builds a new Json instance with unknown keys ignored.
         */
        private val json: Json get() = Json { ignoreUnknownKeys = true }

        /**
         * Works on a copy so the caller's builder never gains an Authorization header and can be
         * resent with a new token.
         */
        private fun sendAndReceive0(origBuilder: HttpRequest.Builder, authToken: String?): ServerResponse {
            val builder = origBuilder.copy()
            if (authToken != null)
                builder.header("Authorization", "Bearer $authToken")
            val request = builder.build()
            Logger.trace { "Sending request: $request" }
            val response = sendWithRetries(request)
            val code = response.statusCode()
            // A 403 becomes either a terms-of-service hint, when the first error's title mentions
            // "required agreement", or Unauthorized; a body that does not parse is passed on raw
            // inside AppleServerException.
            if (code == 403) {
                // Unauthorized. The error body is a JSON object holding a list of errors with a title and detail.
                val error = try {
                    json.decodeFromString<ServerErrors>(response.body()).errors.first()
                } catch (e: Throwable) {
                    // Unparseable error body, just report it verbatim.
                    throw AppleServerException(code, response.body())
                }
                if ("required agreement" in error.title)
                    throw UserError("Apple requires you to agree to an updated terms of service. " +
                            "Please visit https://developer.apple.com/account and log in to do so.")
                throw Unauthorized(error.title, error.detail)
            }
            // Any other non-200 code, including 401 and 404, becomes AppleServerException with
            // that code, which sendAndReceive and status inspect.
            when (code) {
                200 -> {}
                else -> throw AppleServerException(code, response.body())
            }
            val body = response.body()
            Logger.trace { "Received response of ${body.length} characters" }
            return json.decodeFromString<ServerResponse>(body)
        }

        /**
         * With the default 30 attempts this can sleep 29 times, about 58 minutes, before giving
         * up; the last 5xx reply is then returned and turned into an error by the caller.
         */
        private fun sendWithRetries(request: HttpRequest, attempts: Int = 30): HttpResponse<String> {
            // Retries on server errors (5xx), waiting two minutes between attempts.
            var resp: HttpResponse<String>? = null
            for (attempt in 1..attempts) {
                if (attempt > 1) {
                    Logger.trace("Will retry in two minutes (${attempts - attempt} attempts left).")
                    Thread.sleep(2 * 60 * 1000)
                }
                resp = http.send(request, HttpResponse.BodyHandlers.ofString())
                // Any reply below 500, including 4xx, ends the loop at once, since retrying would
                // not change it.
                if (resp.statusCode() < 500)
                    break
                Logger.trace { "Attempt #$attempt failed with (HTTP ${resp!!.statusCode()}): ${resp!!.body()}" }
            }
            // With the default attempt count the loop runs at least once, so resp has been set.
            return resp!!
        }
    }
}
