/*
 * Reads the deploy targets and the transport through delegate providers when the object is built.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

class DeployConfig(config: Config) {
    val to: List<String> by DeployToProvider(config)
    val via: DeploymentTransport by DeployViaProvider(config)

    enum class DeploymentTransport {
        SSH_DEB
    }
}
