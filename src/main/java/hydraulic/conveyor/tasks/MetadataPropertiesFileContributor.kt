package hydraulic.conveyor.tasks

import com.typesafe.config.Config

/** A task that adds keys to the site's metadata.properties. */
interface MetadataPropertiesFileContributor {
    /**
     * A Config holding the keys and values this task adds.
     */
    val metadataPropertiesContribution: Config
}
