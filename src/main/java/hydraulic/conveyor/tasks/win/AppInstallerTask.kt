package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.getMicrosoftName
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import java.nio.file.Files

/**
 * The files of one machine's MSIX on the download site: the `.appinstaller` file that installs the package and keeps
 * it updated, the MSIX itself and, for self-signed packages, the certificate that the installer EXE trusts first.
 */
@WindowsMachineScope
class AppInstallerTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val keys: WindowsKeys,
    val msix: WindowsMSIXTask,
    private val msixPackageIdentity: MSIXPackageIdentity,
) : CachedTreeTask(build, 1), MetadataPropertiesFileContributor {
    private val siteURL = appConfig.site.baseURL

    /**
     * With no update mode the app is only updated by hand. Otherwise Windows checks on every start and in the
     * background; aggressive updates ask the user and, unless `block-start` is false, finish before the app starts.
     */
    private val appInstallerXML: String
        get() {
            val updates = windowsConfig.updates
            val onLaunch = when {
                updates == null -> null
                // A check interval of 0 hours checks on every launch. UpdateBlocksActivation is
                // true unless blockStart is exactly false, so an unset blockStart still blocks.
                updates.aggressive -> """<OnLaunch HoursBetweenUpdateChecks="0" ShowPrompt="true" UpdateBlocksActivation="${updates.blockStart != false}"/>"""
                else -> """<OnLaunch HoursBetweenUpdateChecks="0"/>"""
            }
            // The same four-part version is written on both the AppInstaller and the MainPackage
            // elements.
            val version = msixPackageIdentity.versionQuad
            return """
                |<?xml version="1.0" encoding="utf-8"?>
                |<AppInstaller xmlns="http://schemas.microsoft.com/appx/appinstaller/2018" Version="$version" Uri="${msix.appInstallerFileURL.toString().xmlEscape()}">
                |  <MainPackage Name="${msixPackageIdentity.identityName.xmlEscape()}" Publisher="${msixPackageIdentity.publisher.xmlEscape()}" Version="$version" ProcessorArchitecture="${getMicrosoftName(msix.cpu)}" Uri="${siteURL.resolve(msix.fileName).toString().xmlEscape()}"/>
                |${if (onLaunch == null) "" else "  <UpdateSettings>\n    $onLaunch\n    <AutomaticBackgroundTask/>\n  </UpdateSettings>\n"}</AppInstaller>
                |""".trimMargin("|")
        }

    /**
     * The key holds the whole generated XML, so any change to URLs, identity, architecture or
     * update mode rebuilds the files. The certificate file name, if there is one, is included as
     * well.
     */
    override val cacheKey: String
        get() = "AppInstaller file ${msix.appInstallerFileName}\n\n$appInstallerXML\n\nSelf-signed certificate file: ${msix.selfSignedCertificateFile ?: "(none)"}"

    /** The package's entries, which the site reads from this task as the MSIX task is not its own dependency. */
    override val metadataPropertiesContribution: Config
        get() = msix.metadataPropertiesContribution

    override fun build(shell: Shell) {
        shell.write(msix.appInstallerFileName, appInstallerXML)
        // The MSIX is copied under msix.fileName, the same name that MainPackage's Uri resolves to
        // on the site.
        shell.cp(msix.pathToGet, msix.fileName)
        // The certificate file is written only for self-signed packages, holding the certificate's
        // encoded bytes.
        msix.selfSignedCertificateFile?.let { Files.write(shell.path(it), keys.certificate.encoded) }
    }
}
