/*
 * Signs macOS Mach-O files and bundles by passing them to LibRCodeSign with the single developer
 * certificate and the private key taken from the signing key. The object acts as its own
 * SigningContext, so signingContext simply runs the caller's block against this instance.
 * Construction fails with a UserError when the certificate count is not exactly one or when the
 * host machine has no matching rcodesign binary.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.mac.MacSignerLibrary.SigningContext
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path

class RCodeSignMacSignerImpl(signingKey: X509SigningKey) : MacSignerLibrary, SigningContext {
    private val privateKey = signingKey.keyPair.private
    /**
     * Exactly one certificate is accepted; zero or several fail with a UserError.
     */
    private val developerCertificate =
        signingKey.certificates.singleOrNull() ?: throw UserError("The Apple certificates file either doesn't contain a certificate or" +
                " contains more than one. It should contain only the developer certificate, not any Apple intermediates" +
                " or roots.")
    private val rCodeSignPath: Path

    init {
        // Picks the rcodesign binary matching the host; any other machine is rejected at
        // construction time.
        val target = when(val machine = Machine.current()) {
            Machine.WINDOWS_AMD64 -> "windows/amd64/rcodesign.exe"
            Machine.MACOS_AMD64 -> "mac/amd64/rcodesign"
            Machine.MACOS_AARCH64 -> "mac/aarch64/rcodesign"
            Machine.LINUX_AMD64 -> "linux/amd64/glibc/rcodesign"
            else -> throw UserError("Unsupported host architecture: $machine")
        }
        // Resolved against the app.dir system property, so on Apple silicon the path becomes
        // app.dir followed by mac/aarch64/rcodesign.
        rCodeSignPath = Path.of(System.getProperty("app.dir")).resolve(target)
    }

    override fun signingContext(block: SigningContext.() -> Unit) {
        block(this@RCodeSignMacSignerImpl)
    }

    override fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String) {
        // The shell is only used to read and restore the file's permissions around the signing
        // call.
        Shell.at(Path.of("."))
            .use { sh ->
                // Signing may change the file mode, so put the original permissions back afterwards.
                val originalMode = sh.getPermissions(machO)
                LibRCodeSign.sign(machO, entitlementsPListXML, developerCertificate, privateKey)
                sh.chmod(machO, originalMode, emptySet())
            }
    }

    override fun signBundle(
        bundle: MacBundle,
        entitlementsPListXML: String,
        attrsDir: Path,
        progress: ProgressReport.Tracker,
    ) {
        retainBundlePermissions(bundle, progress) {
            val bundleTypeName = bundle.type.name.lowercase()
            val progressMessage = "Signing $bundleTypeName bundle ${bundle.displayName}"
            // The finally step reports completion as 1 of 1 even if signing throws, so the tracker
            // never stays indeterminate.
            try {
                progress.report(ProgressReport.createIndeterminate(progressMessage))
                LibRCodeSign.sign(bundle.directory, entitlementsPListXML, developerCertificate, privateKey)
            } finally {
                progress.report(ProgressReport.create(progressMessage, 1, 1))
            }
        }
    }

}
