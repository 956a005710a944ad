/*
 * Produces the Windows root certificate files when certificate chain verification is enabled in
 * the app config. calculateImports queues the authrootstl.cab download; build moves that CAB into
 * a temporary directory, extracts authroot.stl, parses it as CMS signed data and walks its ASN.1
 * content to the certificate list. Each entry's first element becomes a .crt file name under the
 * same base URL. After the temporary-directory block ends, every collected URL is fetched in
 * parallel with wget.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.progress.utils.IgnoreProgress
import dorkbox.cabParser.CabParser
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.progress.safeParallelForEachWithProgress
import hydraulic.shell.Shell
import org.bouncycastle.asn1.ASN1GeneralizedTime
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1UTCTime
import org.bouncycastle.cms.CMSSignedData
import org.tinylog.kotlin.Logger
import java.net.URI
import kotlin.io.path.inputStream
import kotlin.io.path.writeBytes

/** Where Microsoft publishes its root certificate list; the system property points it at another server, such as a local one. */
private val rootCertificatesBaseURL = System.getProperty("conveyor.windows-root-certificates-url",
    "http://www.download.windowsupdate.com/msdownload/update/v3/static/trustedr/en/")

/** Downloads Windows root certificates */
@BaseScope
class WindowsRootCertificatesTask(
    build: ConveyorBuildContext,
    config: AppConfig,
) : ConveyorLayoutTreeTask(build, schemaVersion = 4) {

    // A missing windows section or an unset flag both count as disabled.
    private val enabled = config.windows?.verifyCertificateChain ?: false

    override fun calculateImports() {
        // The CAB is extracted by hand in build().
        importURL(URI(rootCertificatesBaseURL + "authrootstl.cab"), extract = false)
    }

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        // Unavailability from the parent wins; otherwise the result is DisabledByConfiguration
        // only when enabled is false, and null when it is true.
        return super.getTaskUnavailability() ?:
            BuildTask.DisabledByConfiguration("app.windows.verify-certificate-chain").takeIf { !enabled }
    }

    override fun build(shell: Shell) {
        super.build(shell)
        val output = shell.dir()
        val urls = mutableListOf<URI>()

        shell.cd(shell.mktmp()) {
            // The imported CAB arrives in the output directory, so it is moved out along with the
            // STL extracted from it.
            shell.mv(shell.div(output, "authrootstl.cab"), "./authrootstl.cab")
            shell.path("./authrootstl.cab").inputStream().buffered().use {
                // Only the authroot.stl entry is extracted, buffered fully in memory, then written
                // out.
                shell.path("./authroot.stl").writeBytes(CabParser(it, "authroot.stl").extractStream().toByteArray())
            }
            val stlFile = shell.path("./authroot.stl").inputStream().buffered()
            // The STL is a CMS signed structure whose signed content is the trust list sequence
            // cast below.
            val stl = stlFile.use { CMSSignedData(it) }
            val data = stl.signedContent.content as ASN1Sequence

            var idx = 0
            // Leading non-sequence elements are skipped. If no sequence exists, getObjectAt runs
            // past the end and throws.
            while (data.getObjectAt(idx) !is ASN1Sequence) {
                idx++
            }

            // Now we have the first ASN1 sequence, skip past it.
            idx += 1

            // The octet string here and the integer below are optional and skipped when present.
            if (data.getObjectAt(idx) is ASN1OctetString) {
                idx += 1
            }

            if (data.getObjectAt(idx) is ASN1Integer) {
                idx += 1
            }

            // One time value is required and a second is optional; check throws
            // IllegalStateException if the layout differs.
            check(data.getObjectAt(idx) is ASN1UTCTime || data.getObjectAt(idx) is ASN1GeneralizedTime)
            idx += 1

            if (data.getObjectAt(idx) is ASN1UTCTime || data.getObjectAt(idx) is ASN1GeneralizedTime) {
                idx += 1
            }

            // A further required sequence precedes the certificate list.
            check(data.getObjectAt(idx) is ASN1Sequence)
            idx += 1

            // finally, let's get the list of all certificates
            val certificates = data.getObjectAt(idx) as ASN1Sequence
            certificates.forEach { cert ->
                check(cert is ASN1Sequence)

                // FFFF87A391559342A580A95BCC4AD5B11041C870
                val subjectIdentifier = cert.getObjectAt(0)
                // toString renders the octet string as '#' plus hex, so '#ffff87a3…' becomes
                // 'FFFF87A3…'.
                val filename = subjectIdentifier.toString().drop(1).uppercase()

                // http://www.download.windowsupdate.com/msdownload/update/v3/static/trustedr/en/F8A3653E38BB6CE39E0ACC0B8C48F09D58AAD840.crt
                val url = URI("$rootCertificatesBaseURL${filename}.crt")
                // Built from rootCertificatesBaseURL, so the system property override also
                // redirects these downloads.
                urls.add(url)
            }
        }

        // Include long timeouts as certificate servers can be slow to respond.
        shell.wgetOptions.connectTimeoutSeconds = 60
        urls.safeParallelForEachWithProgress(shell.progressTracker, "Downloading Windows root certificates") { url: URI ->
            Logger.debug { "Fetching Windows certificate URL $url" }
            // Per-download progress is ignored; only the overall tracker reports.
            shell.trackProgressWith(IgnoreProgress)
            shell.wget(url)
        }
    }
}
