/*
 * Produces a notarized copy of the signed Mac app bundle. It copies the `.app` from the app task's
 * output into this task's working directory, then tries to attach an existing ticket. If that
 * fails, it submits the zip from the unnotarized zip task and staples the resulting ticket.
 * Submission goes either through a user script or through a NotarizationClient built from an API
 * key or legacy credentials; the client path then polls status every five seconds. One optional
 * deadline bounds both the approval wait and the stapling retries, and best-effort stapling turns
 * a missing ticket into a warning.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.progress.api.ProgressReport

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.config.views.renderUserDefinedScript
import hydraulic.conveyor.mac.AppleServerException
import hydraulic.conveyor.mac.LibRCodeSign
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.NotarizationClient
import hydraulic.conveyor.mac.RCodeSignException
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeBytes

import org.bouncycastle.util.encoders.Base64
import org.tinylog.kotlin.Logger.debug

@MacMachineScope
class NotarizedMacAppTask(
    build: ConveyorBuildContext,
    private val unnotarizedMacZip: UnnotarizedMacZipTask,
    private val macApp: MacAppTask,
    private val macConfig: MacConfig,
    private val keys: MacKeys,
    appConfig: AppConfig
) : CachedTreeTask(build, 1) {
    /**
     * Null when the notarization section is absent. The methods below assert it with `!!`, which
     * only holds in the cases where getTaskUnavailability returns null.
     */
    private val credentials = macConfig.notarization
    /**
     * Picks the API key summary first, then the legacy Apple ID summary, and otherwise describes
     * the external script.
     */
    private val credentialsSummary =
        credentials?.appStoreConnectApiKey?.run {
            """
            Key ID: ${keyId}
            Issuer ID: $issuerId
        """
        } ?: (credentials?.legacy?.run {
            """
            Team ID: ${teamID}
            Apple ID: ${appleID}
        """
        } ?: """
            External notarization script: ${credentials?.external?.script.renderUserDefinedScript()}
        """).trimIndent()
    private val useZSign = appConfig.useZSign
    /**
     * Null when no timeout is configured. No deadline then exists, so the approval wait is
     * unbounded and stapling after notarization gets a single attempt.
     */
    private val notarizationTimeout =
        credentials?.control?.timeoutSeconds?.let { Duration.ofSeconds(it.toLong()) }
    /**
     * Lazy so that constructing the task without credentials does not hit the `!!`; it is only
     * read from cacheKey and build.
     */
    private val bestEffortStapling by lazy {
        credentials!!.control.bestEffortStapling
    }

    /**
     * The checks run in order and the first match wins. Null means the task can run.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? = if (credentials == null)
        BuildTask.DisabledByConfiguration(
            "app.mac.notarization",
            "The app.mac.notarization section is required, try setting app.mac.sign = false"
        )
    else if (!macConfig.signingRequested)
        BuildTask.DisabledByConfiguration("app.mac.sign")
    else if (macConfig.isSelfSigned)
        BuildTask.Unavailable("You cannot notarize self-signed applications. Please provide an Apple Developer certificate to proceed, or set app.mac.sign = false")
    else if (!keys.canNotarizeQuick)
        BuildTask.Unavailable("No signing key has been supplied.")
    else null

    /**
     * Includes the credentials summary, stapling mode and timeout, so changing any of them yields
     * a different key. The summary is inserted with `format` after `trimIndent`, so its own lines
     * do not affect the indentation trimming.
     */
    override val cacheKey
        get() = """
            Submitting app for approval by Apple (notarization).        
            %s
            ${if (bestEffortStapling) "Stapling: best-effort" else "Stapling: enforced"}
            ${notarizationTimeout?.let { "Timeout: ${it.toSeconds()} seconds" } ?: "No timeout set"}
        """.trimIndent().format(credentialsSummary)

    override fun build(shell: Shell) {
        val unnotarizedZip: Path = unnotarizedMacZip.result
        // Copies the bundle into the shell's current directory and returns the path of that copy.
        // `single` throws unless the app output holds exactly one `.app` entry.
        val macBundlePath = with(shell) {
            val macBundle = macApp.result.root.listDirectoryEntries().single { it.name.endsWith(".app") }
            val dest = macBundle.fileName
            cp(macBundle, dest.toString())
            dir() / dest
        }

        // If a ticket can already be stapled to this bundle, submission is skipped entirely.
        if (staple(macBundlePath)) {
            return
        }

        // The deadline is fixed before submission and shared with stapling. For example, with a
        // 600-second timeout and 480 seconds spent awaiting approval, stapling has about 120
        // seconds left for retries.
        val deadline = notarizationTimeout?.let {
            Instant.now() + it
        }

        notarize(unnotarizedZip, deadline)

        // The `finally` marks stapling progress complete even when stapling throws.
        val stapled = try {
            progressTracker?.report(ProgressReport.createIndeterminate("Stapling notarization ticket"))
            tryStaplingWithDeadline(macBundlePath, deadline)
        } finally {
            progressTracker?.report(ProgressReport.create("Stapling notarization ticket", 1, 1))
        }

        if (!stapled) {
            if (bestEffortStapling) {
                PrintUtils.warnOnce("Unable to staple your app with the notarization ticket. Your app will be generated without it, as app.mac.notarization.best-effort-stapling was set to true.")
            } else {
                // With a deadline, the hint quotes the timeout. Without one, the client path only
                // returns after approval, so a missing ticket is treated as an internal error. For
                // a script, the hint asks it to wait for completion.
                val timeoutHint = if (deadline != null)
                    " after the specified timeout (${notarizationTimeout!!.toSeconds()} seconds)."
                else if (credentials!!.external == null)
                    error("Notarization ticket not found")
                else
                    ". Make sure your script waits for the notarization to complete."
                throw UserError("Could not locate the notarization ticket to staple your app$timeoutHint")
            }
        }
    }

    /**
     * Returns true once a staple succeeds. With a null deadline only one attempt is made.
     */
    private fun tryStaplingWithDeadline(appDir: Path, deadline: Instant?) : Boolean {
        // Poll the stapler, waiting at most 30 seconds between attempts, until it succeeds or we reach the deadline.
        while (!staple(appDir)) {
            if (deadline == null)
                return false
            val timeLeft = Duration.between(Instant.now(), deadline)
            // Worked example with 45 seconds left: attempt, sleep 30 seconds, attempt, sleep 15
            // seconds, attempt at the deadline, then return false.
            if (timeLeft.isNegative || timeLeft.isZero)
                return false
            val delayMillis = minOf(timeLeft.toMillis(), 30000L)
            debug { "Will retry stapling after ${"%.2f".format(delayMillis / 1000.0)} seconds" }
            Thread.sleep(delayMillis)
        }
        return true
    }

    private fun notarize(zipFile: Path, deadline: Instant?) {
        val creds = credentials!!

        // For a script, `$ZIP` is replaced by the quoted absolute zip path. No status polling
        // follows, so the deadline is not applied here.
        if (creds.external != null) {
            val script = creds.external!!.script.replace(
                "\$ZIP", "\"${zipFile.toAbsolutePath()}\""
            )
            // Runs in the process's current directory rather than in this task's shell.
            Shell.at(Path.of(".")).use {
                try {
                    val tracker = it.progressTracker
                    try {
                        tracker?.report(ProgressReport.createIndeterminate("Notarizing via user provided script"))
                        it(script)
                    } finally {
                        tracker?.report(ProgressReport.create("Notarizing via user provided script", 1, 1))
                    }
                } catch (e: UserError) {
                    throw e
                } catch (e: SubprocessFailed) {
                    // Convert to a nicer error message.
                    throw UserError(e)
                }
            }
            return
        }


        // API key credentials take precedence over legacy ones. The legacy branch assumes legacy
        // is set whenever neither an external script nor a key is present.
        val client = if (creds.appStoreConnectApiKey != null) {
            NotarizationClient(
                creds.appStoreConnectApiKey!!.keyId,
                creds.appStoreConnectApiKey!!.issuerId,
                creds.appStoreConnectApiKey!!.privateKey,
                progressTracker
            )
        } else {
            NotarizationClient(
                creds.legacy!!.appleID, creds.legacy!!.teamID, creds.legacy!!.appSpecificPassword,
                progressTracker
            )
        }

        val submission = try {
            client.notarize(zipFile)
        } catch (e: AppleServerException) {
            debug { "Apple Server Exception: ${e.stackTraceToString()}" }
            // An UNAUTHENTICATED message is reported as bad credentials. Any other status of 400
            // or above is treated as transient, and everything else is rethrown as is.
            if (e.message?.contains("UNAUTHENTICATED") ?: false)
                throw UserError("Apple notarization servers reported that the supplied credentials aren't valid. Please double check your `app.mac.notarization config`. You might need to refresh your credentials. See https://docs.example/redir/notarization for instructions.")
            if (e.statusCode >= 400)
                throw UserError("Apple notarization servers returned errors despite retries (HTTP ${e.statusCode}). This happens sometimes. Please try again in a few minutes.")
            throw e
        }

        try {
            progressTracker?.report(ProgressReport.createIndeterminate("Waiting for approval"))
            // The deadline is checked before each status call. A timeout breaks out silently and
            // leaves the error to the stapling step, which then makes one attempt against the
            // expired deadline.
            while (true) {
                if (deadline != null && Instant.now() > deadline) {
                    debug { "Timed out waiting for notarization approval." }
                    break
                }

                val result = client.status(submission)

                // The status is a nullable Boolean: true means approved, false means rejected, and
                // any other result means still pending, so the loop sleeps five seconds.
                if (result == true) {
                    break
                } else if (result == false) {
                    val log = client.fetchIssueLog(submission)
                    // Falls back to placeholder text when the log lists no issues.
                    val errors = log.issues?.bulletedList() ?: "<no issues found, consult log>"
                    throw UserError(
                        "Apple did not approve the notarization request for submission $submission.\n" + errors
                    )
                }

                // Check again in a bit.
                Thread.sleep(5000)
            }
        } finally {
            progressTracker?.report(ProgressReport.create("Waiting for approval", 1, 1))
        }
    }

    /**
     * Returns true when a ticket was attached and false when Apple has none yet. Other failures
     * propagate.
     */
    private fun staple(appDir: Path) : Boolean {
        // Without zsign, a NOT_FOUND message from LibRCodeSign means no ticket is available yet.
        // IOExceptions become user errors.
        if (!useZSign) {
            return try {
                LibRCodeSign.staple(appDir)
                true
            } catch (e: RCodeSignException) {
                if (e.message?.contains("NOT_FOUND") ?: false) false
                else throw e
            } catch (e: IOException) {
                throw UserError(e)
            }
        }

        // The CDHash comes from the bundle in the app task's output. Its signing attributes are
        // read from an `attrs` directory that sits beside that output's root.
        val appBundle: Path = macApp.result.root.listDirectoryEntries().single { it.name.endsWith(".app") }
        // Read the CDHash out of the existing bundle.
        val bundle: MacBundle = MacBundle.from(appBundle)
        val attrsDir = appBundle.parent.parent.resolve("attrs")
        val (_, cdHashes) = bundle.loadAttributes(attrsDir)
        // Fails with IllegalStateException when the attributes contain no CDHashes.
        check(cdHashes.isNotEmpty()) { "Bundle $appBundle wasn't signed by Conveyor?" }
        // Prefer the amd64 CDHash, falling back to the first one listed.
        val hash = cdHashes["amd64"] ?: cdHashes.entries.first().value

        // Fetch the stapling ticket from GateKeeper using their API.
        val blob = getGatekeeperTicket(hash) ?: return false

        // The stapling ticket is written to Contents/CodeResources inside the bundle.
        val contents = appDir.resolve("Contents")
        val codeResources = contents.resolve("CodeResources")
        // `writeBytes` creates or truncates the file, so any existing CodeResources is replaced by
        // the ticket.
        codeResources.writeBytes(blob)
        return true
    }

    /**
     * Returns the decoded ticket bytes, or null when the lookup reports NOT_FOUND. It throws
     * AppleServerException on a non-200 status or an unparsable body.
     */
    private fun getGatekeeperTicket(cdHash: String): ByteArray? {
        debug { "Looking up GateKeeper ticket for CDHash $cdHash" }

        // Make the HTTP request.
        val payload = """
            {
              "records": [
                {
                  "recordName": "2/2/${cdHash}"
                }
              ]
            }
        """.trimIndent()

        val client = HttpClient.newHttpClient()
        // The lookup endpoint can be overridden with the `conveyor.apple-ticket-lookup-url` system
        // property.
        val httpReq = HttpRequest.newBuilder(URI.create(System.getProperty("conveyor.apple-ticket-lookup-url", "https://api.apple-cloudkit.com/database/1/com.apple.gk.ticket-delivery/production/public/records/lookup")))
            .apply {
                POST(HttpRequest.BodyPublishers.ofString(payload))
            }
            .build()
        val response: HttpResponse<String> = client.send(httpReq, HttpResponse.BodyHandlers.ofString())

        if (response.statusCode() != 200)
            throw AppleServerException(response.statusCode(), response.body())

        debug { "GateKeeper response: ${response.body()}" }

        try {
            // NOT_FOUND anywhere in the body counts as no ticket.
            if (response.body().contains("NOT_FOUND"))
                return null
            // Uses text extraction rather than JSON parsing: it takes what follows the first
            // `"value" : "` up to the next quote. This depends on that exact spacing.
            val value = response.body().substringAfter("\"value\" : \"").substringBefore('"')
            return Base64.decode(value)
        } catch (e: Exception) {
            // Any extraction or Base64 failure is reported as an AppleServerException with status
            // 200, alongside the raw body.
            throw AppleServerException(200, "Could not parse GateKeeper response: ${response.body()}")
        }
    }

}
