/*
 * Decides whether and how macOS binaries get signed, for native files inside JARs and for whole
 * bundles. Settings are read from the app config once, at construction. The three signer wrappers
 * are built lazily, so their forced non-null values (the key or the scripts) are only touched by
 * the path that uses them. Both public signing methods send work to user scripts when external
 * signing is on. Otherwise they go through signWithRightImplementation, which tries rcodesign
 * first unless zsign was chosen.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.Config

import dev.hydraulic.progress.api.ProgressReport

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.JarSigner
import hydraulic.factory.builds.Summarizable
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion

import java.io.IOException
import java.nio.file.Path

import org.tinylog.kotlin.Logger

/**
 * Signs Mach-O binaries and bundles with the configured code signing key. If no key is available, then the binaries
 * are left unsigned instead.
 *
 * It uses either zsign, rcodesign (falling back to zsign if rcodesign fails) or user provided signing scripts.
 */
class MacSigner(appConfig: AppConfig, private val keys: MacKeys, private val signingPlist: Config): Summarizable, JarSigner {
    // Key outcomes:
    private val signingRequested: Boolean = appConfig.mac?.signingRequested ?: false
    /**
     * False when the mac section is absent, because signingRequested then defaults to false.
     */
    private val willSign: Boolean = appConfig.targetingMac && signingRequested
    private val isSelfSigned: Boolean = appConfig.mac?.isSelfSigned ?: false
    private val signingScripts = appConfig.mac?.sign?.scripts
    private val entitlementsPlist = appConfig.mac?.entitlementsPlist
    /**
     * Lazy, so the plist is only asked for the identifier once a signing call actually needs it.
     */
    private val bundleId by lazy { signingPlist.getString("CFBundleIdentifier") }

    private val useZSign: Boolean = appConfig.useZSign
    private val useExternalSigning: Boolean = appConfig.mac?.isExternallySigned ?: false

    /**
     * The forced key is safe here, because this is only reached after signWithRightImplementation
     * has checked that the key is non-null. The minimum macOS version is parsed from the signing
     * plist.
     */
    private val zSign by lazy { MacSignerWrapper(ZSignMacSignerImpl(keys.codeSigningKey!!, ComparableVersion(signingPlist.getString("LSMinimumSystemVersion")))) }
    private val rCodeSign by lazy { MacSignerWrapper(RCodeSignMacSignerImpl(keys.codeSigningKey!!)) }
    private val externalSign by lazy { MacSignerWrapper(ExternalMacSignerImpl(signingScripts!!)) }

    override fun summarize(): String {
        return if (willSign) {
            // Signing counts as available if quick notarization is possible or the app is
            // self-signed.
            val hasSign = keys.canNotarizeQuick || isSelfSigned
            """
            Available: $hasSign
            Self-signing: $isSelfSigned
            With key: ${keys.codeSigningKey?.summarize() ?: "<none>"}
            Library: ${if (useZSign) "zsign" else if (useExternalSigning) "<user provided scripts>" else "rcodesign"}
            %s
        """.trimIndent().format(if (useExternalSigning) signingScripts.toString() else "").trim()
        } else "Signing not requested."
    }

    override fun signJarContents(jarFile: Path, progress: ProgressReport.Tracker) {
        if (useExternalSigning) {
            // If no binary script is configured, nothing in the JAR is signed; the user is only
            // warned, once.
            if (signingScripts!!.binary != null) {
                externalSign.signJarContents(jarFile, entitlementsPlist!!, bundleId, progress)
            } else {
                PrintUtils.warnOnce("No script for signing macOS binaries specified (app.mac.sign.scripts.binary). Binaries found inside JAR files won't be signed individually. Make sure your app signing script can handle this.")
            }
        } else {
            signWithRightImplementation { it.signJarContents(jarFile, entitlementsPlist!!, bundleId, progress) }
        }
    }

    fun signBundle(path: Path, attrsDir: Path, progress: ProgressReport.Tracker) {
        if (useExternalSigning)
            externalSign.signBundle(path, entitlementsPlist!!, attrsDir, progress)
        else
            signWithRightImplementation { it.signBundle(path, entitlementsPlist!!, attrsDir, progress) }
    }

    private fun signWithRightImplementation(body: (MacSignerWrapper) -> Unit) {
        // With no key, or with signing not requested, this returns without calling body, so
        // binaries stay unsigned.
        if (willSign && keys.codeSigningKey != null) {
            if (useZSign) {
                body(zSign)
            } else {
                // If rcodesign fails, fall back to zsign so the app still gets built, and report the failure
                // as telemetry.
                try {
                    body(rCodeSign)
                } catch (e: RCodeSignException) {
                    Logger.error(e, "Failed to sign with rcodesign, trying again with zsign")
                    // If zsign also throws, that exception propagates and no telemetry is sent.
                    body(zSign)
                    ConveyorApplication.app.submitAsTelemetry(
                        "Failed to sign app with rcodesign but zsign worked.\n\n${e.stackTraceToString()}\n\n# Log\n\n${e.log}",
                        "New macOS code signing implementation failure"
                    )
                } catch (e: IOException) {
                    // Only rcodesign's IOException is turned into a UserError; errors from the
                    // zsign-only branch propagate unchanged.
                    throw UserError(e)
                }
            }
        }
    }
}
