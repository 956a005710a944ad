/*
 * Assembles a NotarizationConfig from a single config block by probing which keys exist. Each
 * optional section is built from the whole block only when its marker key is present and is
 * otherwise null, while the control section is built from the block in every case.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.conveyor.config.views.MacConfig.AppStoreConnectApiKey
import hydraulic.conveyor.config.views.MacConfig.ExternalNotarization
import hydraulic.conveyor.config.views.MacConfig.Notarization
import hydraulic.conveyor.config.views.MacConfig.NotarizationConfig
import hydraulic.conveyor.config.views.MacConfig.NotarizationControl

internal object NotarizationConfigFactory : Function1<Config, NotarizationConfig> {
    override fun invoke(config: Config): NotarizationConfig =
        NotarizationConfig(
            legacy = if (config.hasPath("app-specific-password")) {
                // Present only when app-specific-password exists in this block.
                Notarization(config)
            } else {
                null
            },
            external = if (config.hasPath("script")) {
                // Present only when a script key exists.
                ExternalNotarization(config)
            } else {
                null
            },
            appStoreConnectApiKey = if (config.hasPath("key-id") || config.hasPath("issuer-id") || config.hasPath("private-key")) {
                // Any single one of key-id, issuer-id or private-key triggers this, so a block
                // holding only issuer-id still reaches the constructor.
                AppStoreConnectApiKey(config)
            } else {
                null
            },
            control = NotarizationControl(config),
        )
}
