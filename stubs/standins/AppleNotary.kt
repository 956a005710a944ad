// Stand-in for Apple's notary service (conveyor.apple-notary-url) and its notarization ticket lookup (conveyor.apple-ticket-lookup-url), which can't be had: an HTTP server on this machine answering what mac/NotarizationClient.kt and tasks/mac/NotarizedMacAppTask.kt send.
package standins

import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

/**
 * Apple's notary service on localhost. It logs in Apple IDs ([accounts]) and accepts App Store Connect API key JWTs
 * signed by the keys in [apiKeys]; a submission gets credentials for uploading its zip to [bucket] at the S3 endpoint
 * [s3]. The first status request checks the upload: its SHA-256 must be the one submitted, the `.app` in it must have
 * a resource seal, and no Mach-O file in it may be built against an SDK older than macOS 10.9. It is then Accepted,
 * with a ticket for the code directory hash of each Mach-O slice (the SHA-256 of its bytes, as the zsign stand-in
 * takes it), or Invalid, with the issues in its log. The ticket lookup answers as CloudKit does.
 */
class AppleNotary(private val s3: URI, private val s3AccessKey: String, private val s3SecretKey: String, private val bucket: String,
                  port: Int = 0) : AutoCloseable {
    private class Submission(val name: String, val sha256: String, val objectKey: String) {
        var status = "In Progress"
        var issues = emptyList<JsonObject>()
    }

    /** Apple IDs: the ID, its team ID and app-specific password. */
    val accounts = ConcurrentHashMap<String, Pair<String, String>>()
    /** API keys: the key ID, its issuer ID and public key. */
    val apiKeys = ConcurrentHashMap<String, Pair<String, PublicKey>>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val submissions = ConcurrentHashMap<String, Submission>()
    /** The tickets issued, by code directory hash in hex. */
    val tickets = ConcurrentHashMap<String, ByteArray>()
    private val ticketKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val http = HttpClient.newHttpClient()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }
    private val base = "http://localhost:${server.address.port}"
    val notaryURL = URI("$base/notary/v2/")
    val ticketLookupURL = URI("$base/ticket-lookup")

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readAllBytes().decodeToString()
        val (code, reply) = when {
            path == "/ticket-lookup" -> 200 to lookup(Json.parseToJsonElement(body).jsonObject)
            path.startsWith("/logs/") -> submissions[path.removePrefix("/logs/")]?.let { 200 to log(path.removePrefix("/logs/"), it) } ?: (404 to "")
            path == "/notary/v2/asp" -> login(exchange)?.let { 200 to data("token", null, "token" to it) } ?: unauthenticated()
            !authorized(exchange.requestHeaders.getFirst("Authorization")) -> unauthenticated()
            path == "/notary/v2/submissions" && exchange.requestMethod == "POST" -> 200 to submit(Json.parseToJsonElement(body).jsonObject)
            else -> {
                val (id, logs) = Regex("/notary/v2/submissions/([^/]+)(/logs)?").matchEntire(path)?.destructured ?: return exchange.reply(404, "")
                val submission = submissions[id] ?: return exchange.reply(404, """{"errors":[{"title":"Not found","detail":"No submission $id"}]}""")
                if (logs.isEmpty()) 200 to data("submissions", id, "status" to check(submission), "name" to submission.name)
                else 200 to data("submissionsLog", id, "developerLogUrl" to "$base/logs/$id")
            }
        }
        exchange.reply(code, reply)
    }

    private fun HttpExchange.reply(code: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun data(type: String, id: String?, vararg attributes: Pair<String, String>) = JsonObject(mapOf(
        "data" to JsonObject(listOfNotNull("type" to JsonPrimitive(type), id?.let { "id" to JsonPrimitive(it) },
            "attributes" to JsonObject(attributes.associate { it.first to JsonPrimitive(it.second) })).toMap()),
        "meta" to JsonObject(emptyMap()))).toString()

    private fun unauthenticated() =
        401 to """{"errors":[{"code":"UNAUTHENTICATED","title":"Authentication credentials are missing or invalid.","detail":"Provide a properly configured and signed bearer token."}]}"""

    /** An Apple ID login: a new token for a known ID, team and password. */
    private fun login(exchange: HttpExchange): String? {
        val basic = exchange.requestHeaders.getFirst("X-Developer-Authorization")?.removePrefix("Basic ") ?: return null
        val (id, password) = String(Base64.getDecoder().decode(basic)).split(":", limit = 2).takeIf { it.size == 2 } ?: return null
        if (accounts[id] != exchange.requestHeaders.getFirst("X-Developer-Team-ID") to password) return null
        return UUID.randomUUID().toString().also { tokens += it }
    }

    /** A token from a login, or an unexpired ES256 JWT for the notary audience signed by the key it names. */
    private fun authorized(header: String?): Boolean {
        val token = header?.removePrefix("Bearer ") ?: return false
        if (token in tokens) return true
        val parts = token.split(".").takeIf { it.size == 3 } ?: return false
        val decoder = Base64.getUrlDecoder()
        val head = Json.parseToJsonElement(String(decoder.decode(parts[0]))).jsonObject
        val claims = Json.parseToJsonElement(String(decoder.decode(parts[1]))).jsonObject
        val (issuer, key) = apiKeys[head["kid"]?.jsonPrimitive?.content] ?: return false
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initVerify(key); update("${parts[0]}.${parts[1]}".toByteArray()) }
        // Any future expiry passes here; Apple also rejects API key tokens that expire more than
        // 20 minutes ahead.
        return head["alg"]?.jsonPrimitive?.content == "ES256" && claims["iss"]?.jsonPrimitive?.content == issuer &&
                claims["aud"]?.jsonPrimitive?.content == "appstoreconnect-v1" &&
                (claims["exp"]?.jsonPrimitive?.long ?: 0) > System.currentTimeMillis() / 1000 && verifier.verify(decoder.decode(parts[2]))
    }

    private fun submit(request: JsonObject): String {
        val id = UUID.randomUUID().toString()
        val name = request["submissionName"]!!.jsonPrimitive.content
        submissions[id] = Submission(name, request["sha256"]!!.jsonPrimitive.content, "prod/$id/$name")
        // The access keys are the fixed S3 ones and the session token is random and never checked,
        // unlike Apple, which hands out temporary credentials.
        return data("newSubmissions", id, "awsAccessKeyId" to s3AccessKey, "awsSecretAccessKey" to s3SecretKey,
            "awsSessionToken" to UUID.randomUUID().toString(), "bucket" to bucket, "object" to "prod/$id/$name")
    }

    private fun issue(path: String, message: String) = JsonObject(mapOf("severity" to JsonPrimitive("error"), "code" to JsonNull,
        "path" to JsonPrimitive(path), "message" to JsonPrimitive(message), "docUrl" to JsonPrimitive("https://developer.apple.com/documentation/security/resolving-common-notarization-issues")))

    /**
     * The upload is checked on the first status request, not after it arrives as at Apple, so a
     * submission stays In Progress until it is polled.
     */
    @Synchronized
    private fun check(submission: Submission): String {
        if (submission.status != "In Progress") return submission.status
        val response = http.send(HttpRequest.newBuilder(s3.resolve("/$bucket/${submission.objectKey}")).build(), HttpResponse.BodyHandlers.ofByteArray())
        if (response.statusCode() != 200) return submission.status
        // s3rver keeps the aws-chunked framing of a signed upload over plain HTTP ("<hex size>;chunk-signature=...\r\n<data>\r\n").
        val zip = if (response.headers().firstValue("Content-Encoding").orElse("") != "aws-chunked") response.body() else {
            val body = response.body()
            val out = java.io.ByteArrayOutputStream()
            var at = 0
            while (true) {
                var end = at
                while (body[end] != '\r'.code.toByte()) end++
                val header = body.decodeToString(at, end)
                val size = header.substringBefore(';').toInt(16)
                at += header.length + 2
                if (size == 0) break
                out.write(body, at, size)
                at += size + 2
            }
            out.toByteArray()
        }
        val files = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(zip)).use { input ->
            generateSequence { input.nextEntry }.filter { !it.isDirectory }.forEach { files[it.name] = input.readAllBytes() }
        }
        val issues = mutableListOf<JsonObject>()
        if (HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip)) != submission.sha256)
            issues += issue(submission.name, "The uploaded file is not the one submitted: its SHA-256 differs.")
        val app = files.keys.map { it.substringBefore(".app/", "") }.firstOrNull { it.isNotEmpty() }
        if (app == null || "$app.app/Contents/_CodeSignature/CodeResources" !in files)
            issues += issue(submission.name, "The signature of the binary is invalid: the app's resources are not sealed.")
        val slices = files.mapValues { slices(it.value) }.filterValues { it.isNotEmpty() }
        for ((file, fileSlices) in slices)
            if (fileSlices.any { sdk(it) in 1 until 0x0A0900 })
                issues += issue("${submission.name}/$file", "The binary uses an SDK older than the 10.9 SDK.")
        if ("$app.app/Contents/Info.plist" in files) {
            val exe = (PropertyListParser.parse(files["$app.app/Contents/Info.plist"]) as NSDictionary)["CFBundleExecutable"]?.toString()
            if (exe == null || "$app.app/Contents/MacOS/$exe" !in slices)
                issues += issue("${submission.name}/$app.app", "The main executable named by Info.plist is missing or not a Mach-O file.")
        }
        submission.issues = issues
        submission.status = if (issues.isEmpty()) "Accepted" else "Invalid"
        if (issues.isEmpty())
            for (slice in slices.values.flatten()) {
                val cdHash = MessageDigest.getInstance("SHA-256").digest(slice.array().copyOfRange(slice.arrayOffset(), slice.arrayOffset() + slice.limit()))
                val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(ticketKey.private); update(cdHash) }.sign()
                tickets[HexFormat.of().formatHex(cdHash)] = "s8ch".toByteArray() + cdHash + signature
            }
        return submission.status
    }

    /** The Mach-O slices of [file]: itself when thin, the slices when fat, none when it isn't Mach-O. */
    private fun slices(file: ByteArray): List<ByteBuffer> {
        val buffer = ByteBuffer.wrap(file)
        if (file.size < 32) return emptyList()
        if (buffer.getInt(0) == 0xcafebabe.toInt() && buffer.getInt(4) in 1..16)
            return (0 until buffer.getInt(4)).map { buffer.slice(buffer.getInt(16 + 20 * it), buffer.getInt(20 + 20 * it)) }
        return if (buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0) == 0xfeedfacf.toInt()) listOf(buffer.slice()) else emptyList()
    }

    /** The SDK version a slice was built against (LC_BUILD_VERSION or LC_VERSION_MIN_MACOSX), packed as xxxx.yy.zz; 0 if none. */
    private fun sdk(slice: ByteBuffer): Int {
        val b = slice.order(ByteOrder.LITTLE_ENDIAN)
        var offset = 32
        repeat(b.getInt(16)) {
            when (b.getInt(offset)) {
                0x32 -> return b.getInt(offset + 16)
                0x24 -> return b.getInt(offset + 12)
            }
            offset += b.getInt(offset + 4)
        }
        return 0
    }

    private fun log(id: String, submission: Submission) = JsonObject(mapOf(
        "logFormatVersion" to JsonPrimitive(1), "jobId" to JsonPrimitive(id), "status" to JsonPrimitive(submission.status),
        "archiveFilename" to JsonPrimitive(submission.name), "sha256" to JsonPrimitive(submission.sha256),
        "issues" to if (submission.issues.isEmpty()) JsonNull else JsonArray(submission.issues))).toString()

    /** CloudKit's answer for the records `2/2/<code directory hash>`, formatted as it is (`"key" : value`). */
    private fun lookup(request: JsonObject): String = request["records"]!!.jsonArray.joinToString(",\n", "{\n  \"records\" : [\n", "\n  ]\n}") {
        val name = it.jsonObject["recordName"]!!.jsonPrimitive.content
        val ticket = tickets[name.substringAfterLast('/')]
        if (ticket == null) """    { "recordName" : "$name", "reason" : "Record not found", "serverErrorCode" : "NOT_FOUND" }"""
        else """    { "recordName" : "$name", "recordType" : "DeveloperIDTicket", "fields" : { "signedTicket" : { "value" : "${Base64.getEncoder().encodeToString(ticket)}", "type" : "BYTES" } } }"""
    }

    override fun close() = server.stop(0)
}

/**
 * Runs the service alone: `AppleNotary PORT S3_URL BUCKET [ID:TEAM_ID:PASSWORD | KEY_ID:ISSUER_ID:PUBLIC_KEY.pem] ...`, uploads
 * going to an S3 endpoint with the access key and secret S3RVER (s3rver's).
 */
fun main(args: Array<String>) {
    val notary = AppleNotary(URI(args[1]), "S3RVER", "S3RVER", args[2], args[0].toInt())
    for ((id, issuerOrTeam, secret) in args.drop(3).map { it.split(":", limit = 3) })
        if (secret.endsWith(".pem")) notary.apiKeys[id] = issuerOrTeam to
            org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().getPublicKey(java.nio.file.Files.newBufferedReader(java.nio.file.Path.of(secret))
                .use { org.bouncycastle.openssl.PEMParser(it).readObject() } as org.bouncycastle.asn1.x509.SubjectPublicKeyInfo)
        else notary.accounts[id] = issuerOrTeam to secret
    println("Notary service at ${notary.notaryURL}, ticket lookup at ${notary.ticketLookupURL}")
}
