package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigRenderOptions

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.MacKeys

import java.net.URI

/**
 * The settings of a macOS app bundle for one CPU, read from `app` and `app.mac`. Its [toString] lists them all and
 * serves as a cache key.
 */
@MacMachineScope
class MacConfigAccess(
    appConfig: AppConfig,
    macConfig: MacConfig,
    private val keys: MacKeys,
    private val cpu: CPUArchitecture
) {
    /**
     * Everything is copied at construction except signingAvailable, which reads [keys] on each
     * access.
     */
    private val site: DownloadSiteInfo = appConfig.site

    /**
     * This also names the bundle: "My App" gives "My App.app".
     */
    val displayName: String = appConfig.displayName
    /** The name of the bundle directory. */
    val appFolderName: String = "$displayName.app"
    val rdnsName: String = appConfig.rdnsName
    val baseURL: URI = site.baseURL
    /** `app.mac.updates` when it is set, else `app.updates`. */
    val updateMode: AppConfig.UpdatesMode = if (appConfig.config.hasPath("mac.updates")) macConfig.updates else appConfig.updates
    val sparkleOptions: ConfigObject = macConfig.sparkleOptions
    val urlSchemes: List<String> = appConfig.urlSchemes
    val fileAssociations: List<MacConfig.FileAssociation> = macConfig.fileAssociations
    val signingRequested: Boolean = macConfig.signingRequested
    /**
     * Read only by signingAvailable, and not printed by toString.
     */
    private val selfSigned = macConfig.isSelfSigned
    /** Whether there is something to sign with: a key that can be notarized, external scripts or a self-signed key. */
    val signingAvailable: Boolean get() = signingRequested && (keys.canNotarizeQuick || selfSigned)
    val checkBinaryVersions: Boolean = macConfig.checkBinaryVersions
    val injectSparkleLoader: Boolean = macConfig.injectSparkleLoader

    /** The Sparkle appcast that apps for [cpu] read. */
    fun sparkleURL(cpu: CPUArchitecture): String = site.appcastURL(cpu).toString()

    override fun toString() = """
        Display name: $displayName
        Bundle: $appFolderName
        Reverse DNS name: $rdnsName
        Site: $baseURL
        Updates: $updateMode
        Sparkle feed: ${sparkleURL(cpu)}
        Sparkle options: ${sparkleOptions.render(ConfigRenderOptions.concise())}
        Sparkle public key: ${if (updateMode == AppConfig.UpdatesMode.NONE) "<none>" else keys.sparklePublicKeyAsString}
        URL schemes: $urlSchemes
        File associations: $fileAssociations
        Signing requested: $signingRequested
        Check binary versions: $checkBinaryVersions
        Inject Sparkle loader: $injectSparkleLoader
    """.trimIndent()
}
