/*
 * Signs Mac bundles and Mach-O files by running the shell commands set in the signing-scripts
 * config rather than signing in-process. The class acts as both the library and its own signing
 * context, so signingContext simply runs the block on this instance. signBundle and signFile each
 * take the command they need from the config, then hand it to runSigner with the file path to
 * sign. runSigner writes the entitlements to a temporary file, fills in the command's placeholders
 * and runs it, turning subprocess failures into user errors.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.nio.file.Path

class ExternalMacSignerImpl(private val config: MacConfig.SigningScripts) : MacSignerLibrary, MacSignerLibrary.SigningContext {
    override fun signingContext(block: MacSignerLibrary.SigningContext.() -> Unit) {
        block()
    }

    override fun signBundle(bundle: MacBundle, entitlementsPListXML: String, attrsDir: Path, progress: ProgressReport.Tracker) {
        val appSigningCommand: String = UserError.verifyNotNull(config.app,
            "No script for signing Mac apps specified (app.mac.sign.scripts.app) but a bundle needs to be signed.")
        retainBundlePermissions(bundle, progress) {
            try {
                progress.report(ProgressReport.createIndeterminate("Signing ${bundle.type.name.lowercase()} bundle ${bundle.displayName}"))
                runSigner(entitlementsPListXML, appSigningCommand, mapOf("BUNDLE" to bundle.directory.toAbsolutePath().toString()))
            } finally {
                // Runs in finally so the step is reported as 1 of 1 done even when signing throws.
                progress.report(ProgressReport.create("Signing ${bundle.type.name.lowercase()} bundle ${bundle.displayName}", 1, 1))
            }
        }
    }

    override fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String) {
        val binarySigningCommand: String = UserError.verifyNotNull(config.binary,
            "No script for signing Mac binaries specified (app.mac.sign.scripts.binary) but an embedded Mach-O file needs to be signed.")
        runSigner(entitlementsPListXML, binarySigningCommand, mapOf("FILE" to machO.toAbsolutePath().toString(), "IDENTIFIER" to binaryID!!))
    }

    fun runSigner(entitlementsPListXML: String, signingCommand: String, filePaths: Map<String, String>) {
        Shell.at(Path.of(".")).use {
            // The entitlements file gets an absolute path inside a fresh temporary directory, so
            // it stays valid after cd returns.
            val entitlementsPath = it.cd(it.mktmp()) {
                val entitlementsFile = it.path("entitlements.plist").toAbsolutePath()
                it.write(entitlementsFile, entitlementsPListXML)
                entitlementsFile
            }
            try {
                var command = "$signingCommand >log:info 2>log:error >System.out 2>System.out"
                val paths = filePaths + mapOf("ENTITLEMENTS" to entitlementsPath)
                for ((key, value) in paths)
                    // "$$key" yields a literal dollar and the key, so with BUNDLE=/x/App.app the
                    // command `sign $BUNDLE` becomes `sign "/x/App.app"`.
                    command = command.replace("$$key", "\"$value\"")
                it.invoke(command)
            } catch (failed: SubprocessFailed) {
                // Keeps the subprocess message but rethrows it as a UserError.
                throw UserError(failed.message!!)
            }
        }
    }
}
