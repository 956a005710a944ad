package hydraulic.conveyor.win

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import java.security.cert.X509Certificate
import kotlin.io.path.exists

@BaseScope
class WindowsKeys(appConfig: AppConfig) {
    val hasKeyQuickCheck: Boolean

    val signingKey: X509SigningKey? by lazy {
        appConfig.windows?.let { CodeSigningKey.loadFrom(it, appConfig.signingKey, CodeSigningKey.Type.WINDOWS, appConfig.passphrase) }
    }

    /** The signing certificate, whose subject is the MSIX packages' publisher. */
    val certificate: X509Certificate get() = signingKey!!.certificates[0]

    init {
        // Checks whether a key is available without having to generate the signingKey.
        hasKeyQuickCheck = if (appConfig.targetingWindows) {
            appConfig.windows!!.let { winConfig ->
                if (winConfig.isExternallySigned) {
                    // definitely not signing, ergo definitely without key
                    false
                } else if (winConfig.signingKey.derived && (winConfig.isSelfSigned || winConfig.certificateAsPath.exists())) {
                    true
                } else {
                    // at this point, if we don't already have a keyStore, then we don't have a key
                    winConfig.signingKey.keyStoreOrDriver?.path?.exists() == true || winConfig.signingKey.isCloudSigning
                }
            }
        } else {
            false
        }
    }
}
