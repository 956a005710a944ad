/*
 * Builds one MSIX package for a single CPU architecture from the Windows app tree, and records the
 * package's fingerprint for the metadata properties file. The manifest text comes from the Windows
 * config, the app's entry points and the package identity. That text is used both in the cache key
 * and inside the package, so any change to it causes a rebuild. During build the app root,
 * manifest, MIME map, update-check stub and resources go to MSIXBuilder. The package is then
 * signed either in place while it is written, or afterwards by the signer task.
 */
package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor
import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.conveyor.win.MSIXInPlaceSigner
import hydraulic.conveyor.win.MSIXManifestRenderer
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.addResources
import hydraulic.conveyor.win.getMicrosoftName
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.WindowsSignerTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

import org.tinylog.kotlin.Logger

@WindowsMachineScope
class WindowsMSIXTask(
        build: ConveyorBuildContext,
        appConfig: AppConfig,
        private val windowsConfig: WindowsConfig,
        private val windowsApp: WindowsAppTask,
        private val windowsIcon: WindowsIconTask,
        val cpu: CPUArchitecture,
        private val keys: WindowsKeys,
        private val msixPackageIdentity: MSIXPackageIdentity,
        private val signerTask: WindowsSignerTask,
        private val windowsMetadataTask: WindowsMetadataTask,
        private val msixStubTask: WindowsMSIXStubTask) :
        CachedTreeTask(build, 38),
        CanRequireSigningKey,
        MetadataPropertiesFileContributor {
    /**
     * Lists every input that shapes the output, so a change to any of them invalidates the cached
     * package. The manifest and the MIME types go in through format as the two %s placeholders.
     * Reading this property renders the manifest, so it can log the temp-directory warning.
     */
    override val cacheKey: String
        get() = """
            Package for CPU architecture $cpu
            
            File name: $fileName
            AppInstaller file name: $appInstallerFileName
            Start at login: ${windowsConfig.startOnLogin}
            URL Schemes: ${urlSchemes.joinToString()}
            File associations: ${windowsConfig.fileAssociations}
            Site URL: $siteURL
            
            ## Signing
            
            With certificate: ${keys.signingKey?.certificatesFingerprint ?: "(none)"}
            Timestamping with: ${windowsConfig.timestampingServer}
            Display name: $appDisplayName
             
            ## Manifest
            
            %s
            
            ## MIME types
            
            %s
        """.trimIndent().format(manifest, ConfigUtilities.renderToFlatProperties(mimeMap))

    private val compatLevel = appConfig.compatibilityLevel

    /**
     * Lazy, so the app task's executables are read only when the manifest is first rendered.
     */
    val exes: WindowsAppTask.ExeSet by lazy { windowsApp.exes }

    /**
     * Set to fsname plus ".crt" only for self-signed builds; it is null otherwise.
     */
    val selfSignedCertificateFile = if (windowsConfig.isSelfSigned) appConfig.fsname + ".crt" else null

    private val urlSchemes = appConfig.urlSchemes

    private val siteURL = appConfig.site.baseURL
    private val appDisplayName = appConfig.displayName
    private val appInstallerFileBaseName = appConfig.fsname
    /**
     * Only AARCH64 gets a suffix, so other architectures keep the bare name.
     */
    private val cpuSuffix = if (cpu == CPUArchitectures.AARCH64) "-arm64" else ""

    val appInstallerFileName by lazy {
        // An explicit msix setting wins; a null setting falls back to the metadata task's value.
        val appendId =
                windowsConfig.manifests.msix.appendPublisherIdToAppinstaller
                        ?: windowsMetadataTask.packageFamilyNameChangedEntryValue

        // The CPU suffix follows the publisher ID, so each architecture keeps its own .appinstaller name.
        val extra = (if (appendId) "-${msixPackageIdentity.publisherId}" else "") + cpuSuffix

        // For example, fsname "app" with publisher ID appended on AARCH64 gives
        // "app-<publisherId>-arm64.appinstaller", and with no ID on another CPU gives
        // "app.appinstaller".
        appInstallerFileBaseName + extra + ".appinstaller"
    }

    /**
     * Follows URI.resolve rules, so a base URL path without a trailing slash has its last segment
     * replaced.
     */
    val appInstallerFileURL: URI by lazy { appConfig.site.baseURL.resolve(appInstallerFileName) }

    /**
     * The revision part is included only when the revision is above zero: revision 3 gives
     * fsname-version-3.<arch>.msix, and revision 0 gives fsname-version.<arch>.msix.
     */
    val fileName =
            if (appConfig.revision > 0)
                    appConfig.fsname +
                            "-" +
                            appConfig.version +
                            "-" +
                            appConfig.revision +
                            "." +
                            getMicrosoftName(cpu) +
                            ".msix"
            else
                    appConfig.fsname +
                            "-" +
                            appConfig.version +
                            "." +
                            getMicrosoftName(cpu) +
                            ".msix"

    /**
     * The checks run in order. Disabled signing comes first. Externally signed builds skip the key
     * check; otherwise a missing key makes the task unavailable.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable?
        {
            return if (!windowsConfig.signingRequested)
                    BuildTask.DisabledByConfiguration("app.windows.sign")
            else if (!windowsConfig.isExternallySigned && !keys.hasKeyQuickCheck)
                    BuildTask.Unavailable("Key/certificate file not found.")
            else null
        }

    private val manifest: String
        get() {
            // Run JVM apps from the real Windows temp directory instead of through filesystem
            // virtualization, to work around a JVM bug.
            val exclusions =
                    if (windowsApp.isJVMApp() && 8 <= compatLevel && compatLevel < 12) {
                                Logger.warn(
                                        "Automatically excluding LocalAppData\\Temp from Windows FS virtualization to work around a JDK/Windows kernel interaction bug related to UNIX domain sockets and the NIO networking stack. Please contact support if you have questions about this.")
                                listOf("LocalAppData\\Temp")
                            } else emptyList()

            val renderer =
                    MSIXManifestRenderer(
                            manifestRenderingInfo = windowsConfig.manifests.msix,
                            validate = windowsConfig.manifests.validate,
                            cpu = cpu,
                            startAtLogin = windowsConfig.startOnLogin,
                            urlSchemes = urlSchemes,
                            fileAssociations = windowsConfig.fileAssociations,
                            fileSystemExclusions = exclusions)

            // With aggressive updates or the escape hatch, the single visible launcher is the
            // update-check stub. Its argument is derived from the app's start-menu executable.
            val launchers =
                    if (windowsConfig.updates?.aggressive == true ||
                                    windowsConfig.manifests.msix.useUpdateEscapeHatch)
                            listOf(
                                    MSIXManifestRenderer.Launcher(
                                            UPDATE_CHECK_EXE_NAME,
                                            visible = true,
                                            exes.startMenuEntryPoints
                                                    .single()
                                                    .substringAfterLast('/')
                                                    .substringAfterLast('\\')
                                                    .lowercase(Locale.ROOT)
                                                    .replace(' ', '-')))
                                    else
                            exes.startMenuEntryPoints.map {
                                MSIXManifestRenderer.Launcher(it, visible = true)
                            }

            // Entry points not in the start menu are still declared, but as hidden launchers.
            val allLaunchers =
                    launchers +
                            exes.nonStartMenuEntryPoints.map {
                                MSIXManifestRenderer.Launcher(it, visible = false)
                            }

            return renderer.render(msixPackageIdentity.x500Principal(), allLaunchers)
        }

    private val mimeMap: Config
        get() = windowsConfig.manifests.msix.mimeTypes

    override fun getPathToGet(): Path
        = super.getPathToGet().resolve(fileName)

    override fun build(shell: Shell) {
        // The stub is added to the package root under this reserved name, so a user file with the
        // same name would collide with it.
        UserError.verify(
                Files.notExists(windowsApp.result.root.resolve(UPDATE_CHECK_EXE_NAME)),
                "You may not include a file called $UPDATE_CHECK_EXE_NAME in your package, because that file is created by Conveyor.")

        val builder = MSIXBuilder(windowsApp.result.root)

        builder.manifest = manifest
        // An in-place signer is attached only when a signing key is present, so the package is
        // signed while it is written.
        if (keys.signingKey != null && signerTask.result is MSIXInPlaceSigner)
                builder.signer = signerTask.result as MSIXInPlaceSigner

        builder.mimeMap = mimeMap
        builder.additionalFilesForRoot.add(
                MSIXBuilder.FileEntry(msixStubTask.pathToGet, UPDATE_CHECK_EXE_NAME))

        // The package is written inside the block handed to addResources, to the same file name
        // that getPathToGet returns.
        builder.addResources(windowsConfig.manifests.msix, windowsIcon.resolved, shell.dir()) {
            builder.progress = progressTracker

            builder.build(shell.dir().resolve(fileName))
        }

        // Signers that are not in-place sign the finished file after it is written.
        if (signerTask.result !is MSIXInPlaceSigner)
            signerTask.result.signMSIX(shell.dir().resolve(fileName))
    }

    override val metadataPropertiesContribution: Config
        get() {
            // The key includes the architecture identifier, so each per-CPU package records its
            // own hash without overwriting the others.
            return ConfigUtilities.withValue(ConfigFactory.empty(), hashMetadataKey(cpu), fingerprint(pathToGet))
        }

    companion object {
        /**
         * This name is reserved at the package root: build rejects apps that ship a file with it
         * and adds the stub under it.
         */
        const val UPDATE_CHECK_EXE_NAME = "updatecheck.exe"

        fun hashMetadataKey(arch: CPUArchitecture) = "windows.msix.${arch.identifier}.hash"
    }
}
