/*
 * Chooses which WindowsSigner to supply. A script-driven external signer is used when the Windows
 * config is externally signed, and WindowsSignerImpl is used otherwise. The certificate path
 * verifier's result is passed on only when all three conditions below hold; otherwise the signer
 * gets null and signs with the raw certificate list.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifierTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.SupplierTask
import hydraulic.shell.Shell

/**
 * Provides a Windows signer based on the configured settings.
 */
@BaseScope
class WindowsSignerTask(private val keys: WindowsKeys,
                        private val appConfig: AppConfig,
                        @OptionalDependency private var verifierTask: WindowsCertificatePathVerifierTask?
) : SupplierTask<WindowsSigner>()  {
    /**
     * True only when signing is requested and a signing key exists; computed once.
     */
    private val signingRequested: Boolean by lazy {
        appConfig.windows?.signingRequested == true
            && keys.signingKey != null
    }

    override fun supply(shell: Shell) : WindowsSigner {
        return when {
            // External signing takes precedence. It requires sign.scripts to be set, because the
            // `!!` throws otherwise.
            appConfig.windows?.isExternallySigned == true ->
                ExternalWindowsSignerImpl(
                    config = appConfig.windows!!.sign!!.scripts!!
                )
            else -> WindowsSignerImpl(keys = keys, appConfig = appConfig,
                verifier = verifierTask?.result?.takeIf {
                    // takeIf yields null when this is false. A null isSelfSigned also disables
                    // verification, because it is not equal to false.
                    signingRequested
                            && appConfig.windows?.verifyCertificateChain == true
                            && appConfig.windows?.isSelfSigned == false
                }
            )
        }
    }
}
