package hydraulic.conveyor.tasks.mac

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.utils.hashing.fingerprint

/**
 * The Sparkle appcast of the download site for one Mac, with the zip and the deltas it lists. It records in
 * `metadata.properties` the versions released so far with the fingerprints of their zips, from which later versions
 * make their deltas.
 */
@MacMachineScope
class MacUpdatesTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    keys: MacKeys,
    machine: Machine,
    metadataTask: DownloadMetadataTask,
    oldMetadataTask: DownloadOldSiteMetadataTask?,
    unnotarized: UnnotarizedMacZipTask?,
    notarized: NotarizedMacZipTask?
) : AbstractSparkleAppCastTask(
    build, appConfig, keys, machine, metadataTask, oldMetadataTask, unnotarized, notarized,
    siteConfig = appConfig.site,
    enclosureSite = appConfig.site
), MetadataPropertiesFileContributor {
    /** `mac-<cpu>.known-versions`: the earlier versions and this one, as `version:fingerprint` pairs. */
    override val metadataPropertiesContribution: Config
        get() {
            // Map plus pair replaces an existing key, so if this version is already recorded, its
            // new zip fingerprint takes the place of the old one.
            val known = previousVersionHashes + (sparkleVersion to fingerprint(zipTask.result))
            // The merged map is re-sorted with the earlier map's comparator and joined as, e.g.,
            // `1.0:abc,1.1:def`.
            return ConfigFactory.empty().withValue(
                knownVersionsMetadataKey,
                ConfigValueFactory.fromAnyRef(known.toSortedMap(previousVersionHashes.comparator()).entries.joinToString(",") { "${it.key}:${it.value}" })
            )
        }
}
