/*
 * Asks the verifier task's result to build a certificate path from the signing key's certificates,
 * prints that path and returns it as the supplied result. summarize then lists the result by
 * subject and serial number. The task is reported unavailable unless Windows signing is requested
 * and the quick key check passes.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.SupplierTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.security.cert.X509Certificate

/**
 * The certificate path from the Windows signing certificate up to one of the Windows root certificates, printed when
 * built: a check that Windows will trust the signatures.
 */
@BaseScope
class WindowsCertificatePathTask(
    private val appConfig: AppConfig,
    private val keys: WindowsKeys,
    private val verifierTask: WindowsCertificatePathVerifierTask,
) : SupplierTask<List<X509Certificate>>(), CanRequireSigningKey {
    /**
     * A missing windows section counts as signing not requested, because null is not true.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        if (appConfig.windows?.signingRequested != true)
            BuildTask.DisabledByConfiguration("app.windows.sign")
        else if (!keys.hasKeyQuickCheck)
            BuildTask.Unavailable("Key/certificate file not found.")
        else null

    override fun supply(shell: Shell): List<X509Certificate> {
        // A null signing key stops the task here with this message.
        val certificates = UserError.verifyNotNull(keys.signingKey, "No Windows signing key is available.").certificates
        val path = try {
            verifierTask.result.buildPath(certificates)
        } catch (e: UnableToBuildCertPathException) {
            throw UserError(e.message!!, e)
        }
        PrintUtils.printInfo("Certificate path:\n" + path.joinToString("\n") { "• ${it.subjectX500Principal}, issued by ${it.issuerX500Principal}" })
        return path
    }

    override fun summarize(): String = result.joinToString("\n") { "${it.subjectX500Principal} (serial ${it.serialNumber})" }
}
