package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.getMicrosoftName
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.shell.Shell

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type
import java.net.URI
import java.nio.file.Path
import java.util.Properties

@WindowsOsScope
class WindowsMetadataTask
constructor(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val msixPackageIdentity: MSIXPackageIdentity,
    private val metadataTask: DownloadMetadataTask,
) : CachedTreeTask(build, 1), MetadataPropertiesFileContributor {
    private val siteURL: URI = appConfig.site.baseURL
    val exeInstallerFileName: String = windowsConfig.exeInstallerBasename + ".exe"
    val selfSignedCertificateFile: String? =
        if (windowsConfig.isSelfSigned) appConfig.fsname + ".crt" else null
    private val appInstallerFileBaseName: String = appConfig.fsname

    // True if earlier metadata already recorded a change, or if the previously published family name differs.
    val packageFamilyNameChangedEntryValue: Boolean by lazy {
        val metadata = metadataTask.ignoringKnownCornerCases
        (metadata?.let {
            java.lang.Boolean.parseBoolean(it.getProperty("internal.windows.package-family-name-changed"))
        } ?: false) || (metadata?.let { packageFamilyNameChanged(it) } ?: false)
    }

    override val metadataPropertiesContribution: Config
        get() = ConfigFactory.parseFile(result.resolve("windows-metadata.conf").toFile())

    fun appInstallerFileName(cpu: CPUArchitecture): String {
        val publisherIdPart =
            if ((windowsConfig.manifests.msix.appendPublisherIdToAppinstaller
                    ?: packageFamilyNameChangedEntryValue)) {
                "-" + msixPackageIdentity.publisherId
            } else {
                ""
            }
        val cpuPart = if (cpu == CPUArchitectures.AMD64) "" else "-" + getMicrosoftName(cpu)
        return appInstallerFileBaseName + publisherIdPart + cpuPart + ".appinstaller"
    }

    fun packageFamilyNameChanged(metadata: Properties): Boolean {
        val previousPackageFamilyName = previousPackageFamilyName(metadata)
        return (previousPackageFamilyName != null
            && previousPackageFamilyName != msixPackageIdentity.packageFamilyName)
    }

    fun previousPublisher(metadata: Properties): String? {
        return metadata.getProperty("windows.publisher")
    }

    fun previousPackageFamilyName(metadata: Properties): String? {
        return metadata.getProperty("windows.package-family-name")
    }

    private fun generateMetadataFragment(): Config {
        return ConfigFactory.empty()
                .withValue(
                    "windows.package-family-name",
                    ConfigValueFactory.fromAnyRef(msixPackageIdentity.packageFamilyName))
                .withValue(
                    "internal.windows.package-family-name-changed",
                    ConfigValueFactory.fromAnyRef(packageFamilyNameChangedEntryValue))
                .withValue(
                    "windows.publisher",
                    ConfigValueFactory.fromAnyRef(msixPackageIdentity.publisher))
                .withValue(
                    "windows.exe-installer-name",
                    ConfigValueFactory.fromAnyRef(exeInstallerFileName))
                .withValue("windows.site-base-url", ConfigValueFactory.fromAnyRef(siteURL.toString()))
    }

    override val cacheKey: String
        get() =
            ("""
                Windows Metadata
                
                EXE installer file name: $exeInstallerFileName
                Site URL: $siteURL
                Package family name: ${msixPackageIdentity.packageFamilyName}
                Package family name ever changed: $packageFamilyNameChangedEntryValue
            """)
                .trimIndent()

    override fun build(shell: Shell) {
        shell.write("windows-metadata.conf", ConfigUtilities.getHocon(generateMetadataFragment()))
    }

    override fun summarizeDependency(dependency: Summarizable): String {
        if (dependency == metadataTask) {
            return packageFamilyNameChangedEntryValue.toString()
        } else {
            return super.summarizeDependency(dependency)
        }
    }

    @Generated("io.avaje.inject.generator")
    object DI {
        @JvmField
        val TYPE_BuildTaskWithResultPath: Type =
            object : GenericType<hydraulic.factory.tasks.BuildTaskWithResult<Path>>() {}.type()

        @JvmStatic
        fun build(builder: Builder) {
            if (builder.isAddBeanFor(
                WindowsMetadataTask::class.java,
                CachedTreeTask::class.java,
                CachedBuildTask::class.java,
                MetadataPropertiesFileContributor::class.java,
                BuildTask::class.java,
                SummarizablePathTask::class.java,
                Summarizable::class.java,
                TYPE_BuildTaskWithResultPath,
                hydraulic.factory.tasks.BuildTaskWithResult::class.java,
                ProgressReport.Trackable::class.java,
                Gettable::class.java,
                DiskCacheable::class.java
            )) {
                builder
                    .register(
                        WindowsMetadataTask(
                            builder.get<ConveyorBuildContext>(
                                ConveyorBuildContext::class.java, "!build"),
                            builder.get<AppConfig>(
                                AppConfig::class.java, "!appConfig"),
                            builder.get<WindowsConfig>(
                                WindowsConfig::class.java, "!windowsConfig"),
                            builder.get<MSIXPackageIdentity>(
                                MSIXPackageIdentity::class.java, "!msixPackageIdentity"),
                            builder.get<DownloadMetadataTask>(
                                DownloadMetadataTask::class.java, "!metadataTask")))
            }
        }
    }
}
