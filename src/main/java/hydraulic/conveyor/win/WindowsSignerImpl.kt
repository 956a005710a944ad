/*
 * Signs Windows files with Authenticode through jsign, using the configured signing key,
 * certificate chain and timestamping server. The jsign signer is built lazily on first use. It
 * stays null when signing isn't requested or there is no key, and then every sign call returns
 * without doing anything. An optional verifier may first turn the certificates into a full path,
 * and a failure to build one is reported as a UserError. Each signature is timed, a slow one warns
 * once, and malformed-URL, HSM and I/O failures become UserErrors.
 */
package hydraulic.conveyor.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.UnableToBuildCertPathException
import hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifier
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.MalformedURLException
import java.nio.file.Path
import java.security.ProviderException
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import org.tinylog.kotlin.Logger

class WindowsSignerImpl(keys: WindowsKeys, appConfig: AppConfig, verifier: WindowsCertificatePathVerifier? = null): MSIXInPlaceSigner, WindowsSigner {
    // Passed to the signer as the program name.
    private val programName = appConfig.displayName

    /**
     * Requires appConfig.windows to be set, because the `!!` throws otherwise; the lazy value is
     * read on the first log, signature or toString.
     */
    override val tsa: String by lazy { appConfig.windows!!.timestampingServer }

    /**
     * Only read by toString when the signer exists, which already implies signingKey is non-null.
     */
    private val certificatesFingerprint: String by lazy { keys.signingKey!!.certificatesFingerprint }

    private val signer: AuthenticodeSigner? by lazy {
        if (appConfig.windows?.signingRequested != true)
            return@lazy null
        val key = keys.signingKey ?: return@lazy null

        val certificates = key.certificates.toTypedArray()
        // If there is no verifier, or buildPath returns null, the key's certificates are used in
        // their stored order.
        val certificatePath = try {
            verifier?.buildPath(certificates.toList())?.toTypedArray() ?: certificates
        } catch (err: Throwable) {
            when {
                err is UserError -> {
                    throw err
                }

                // Other user errors are rethrown unchanged above; only this exception is turned
                // into a message that tells the user how to turn the check off.
                err is UnableToBuildCertPathException -> {
                    throw UserError("Could not build a certificate path between your certificate and the Windows certificate roots. You can disable this check by setting `app.windows.verify-certificate-chain` to `false`.", err)
                }

                else -> throw err
            }
        }

        // Timestamping is always on, and each signature retries the timestamping authority up to
        // 10 times.
        AuthenticodeSigner(certificatePath, key.keyPair.private)
            .withSignatureProvider(key.signatureProvider)
            .withProgramName(programName)
            .withTimestamping(true)
            .withTimestampingAuthority(tsa)
            .withTimestampingRetries(10)
    }

    /**
     * Reading this builds the lazy signer, so it can throw the certificate path UserError.
     */
    override val willSign get() = signer != null

    override fun sign(file: Path) {
        Logger.debug { "Signing ${file.fileName}, timestamped by $tsa" }
        sign(Signable.of(file.toFile()))
    }

    override fun signMSIX(file: Path) {
        throw UnsupportedOperationException("Only in place MSIX signing is supported by this implementation")
    }

    override fun sign(signable: Signable, replace: Boolean) {
        val signer = this.signer ?: return
        // With replace, existing signatures are replaced instead of appended to. The flag is set on
        // the shared signer itself, so it is set for every call.
        val finalSigner = signer.withSignaturesReplaced(replace)
        try {
            val start = System.currentTimeMillis()
            // `use` closes the signable after signing, whether or not signing succeeds.
            signable.use { finalSigner.sign(it) }
            val elapsed = System.currentTimeMillis() - start
            Logger.trace { "Signing took $elapsed msec " }
            // The check is strictly greater than 5000: 5001 ms warns and 5000 ms does not.
            if (elapsed > 5000) {
                PrintUtils.warnOnce("HSM or timestamping server $tsa is extremely slow (took >5 seconds to sign). Try setting a different TSA in app.windows.timestamping-server.")
            }
        } catch (e: IllegalArgumentException) {
            // A malformed URL arrives wrapped in an IllegalArgumentException.
            if (e.cause != null && e.cause is MalformedURLException)
                throw UserError(e.cause!!)
            else throw e
        } catch (e: ProviderException) {
            // PKCS#11 errors from the HSM are reported to the user.
            if (e.cause?.javaClass?.name == "sun.security.pkcs11.wrapper.PKCS11Exception") {
                Logger.error(e)
                throw UserError("HSM communication error: ${e.cause?.message}")
            } else throw e
        } catch (e: Exception) {
            // Look through the cause chain for an I/O failure.
            var exc : Throwable? = e
            // IllegalArgumentException and ProviderException are handled by the earlier catches,
            // so only other exceptions reach this scan. For example, a RuntimeException caused by
            // an IOException becomes a UserError that keeps the outer exception as its cause.
            while (exc != null) {
                if (exc is IOException) {
                    throw UserError("I/O Error while trying to sign. Please try again later.", e)
                }
                exc = exc.cause
            }
            throw e
        }
    }

    /**
     * Like willSign, this builds the signer on first use, so it can throw the same errors.
     */
    override fun toString() =
        if (signer == null)
            "Signing not requested for Windows."
        else
            """
            Signing for ${programName}
            Cert chain fingerprint: $certificatesFingerprint
            TSA: $tsa
        """.trimIndent()
}
