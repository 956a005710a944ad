/*
 * Builds the Windows exe installer stub that installs the app's MSIX package, then signs it when a
 * signing key is present. The task depends on the AMD64 and AArch64 Windows app tasks, and each
 * exists only when the build targets that machine. getTaskUnavailability turns the task off when
 * signing isn't requested, the key is missing, or neither app task exists. build checks the
 * escape-hatch and icon rules, then passes each architecture's appinstaller file name and
 * start-menu executable to generateMSIXStub, using empty strings for an absent architecture.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.WindowsSignerTask
import hydraulic.conveyor.win.generateMSIXStub
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path

import org.tinylog.Logger

@WindowsOsScope
class WindowsMSIXStubTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val windowsIcon: WindowsIconTask,
    private val signerTask: WindowsSignerTask,
    private val keys: WindowsKeys,
    private val windowsMetadataTask: WindowsMetadataTask,
    private val msixPackageIdentity: MSIXPackageIdentity
) : CachedTreeTask(build, schemaVersion = 12) {

    // The installer config is substituted after trimIndent so that its own lines don't affect the indent.
    override val cacheKey: String get() =
        """
            MSIX Install Stub.
            
            Site URL: %s            
            AppInstaller file name: ${windowsMetadataTask.appInstallerFileName(CPUArchitectures.AMD64)}
            Display name: %s            
            Aggressive mode: ${windowsConfig.updates?.aggressive ?: false}
            Using escape hatch: ${windowsConfig.manifests.msix.useUpdateEscapeHatch}
            
            # Installer config:
            %s
        """.trimIndent().format(siteURL, appDisplayName, windowsConfig.installer)

    /**
     * cacheKey is a getter, so it reads these fields only when called, after construction, even
     * though they are declared below it.
     */
    private val siteURL = appConfig.site.baseURL
    private val appDisplayName = appConfig.displayName
    /**
     * Lazy, so the machine lookup runs on first use; null means the build doesn't produce that
     * Windows machine.
     */
    private val windowsAmdAppTask: WindowsAppTask? by lazy { makeWindowsAmdAppTask(build) }
    private val windowsArmAppTask: WindowsAppTask? by lazy { makeWindowsArmAppTask(build) }
    /**
     * Listing the app tasks as dependencies makes them run first, so build can read their
     * start-menu entry points.
     */
    override fun getTaskDependencies(): TaskDependencies =
        super.getTaskDependencies() + listOfNotNull(windowsAmdAppTask, windowsArmAppTask)

    /**
     * Checks run in order and the first match is reported, so a build with signing off is disabled
     * even when the key is also missing. The key-file check is skipped for externally signed
     * builds.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        if (!windowsConfig.signingRequested)
            BuildTask.DisabledByConfiguration("app.windows.sign")
        else if (!windowsConfig.isExternallySigned && !keys.hasKeyQuickCheck)
            BuildTask.Unavailable("Key/certificate file not found.")
        else if (windowsAmdAppTask == null && windowsArmAppTask == null)
            BuildTask.Unavailable("Not building a Windows app.")
        else
            null

    /**
     * Points at the exe inside the task's output directory, the same name build writes under
     * shell.dir().
     */
    override fun getPathToGet(): Path =
        super.getPathToGet().resolve(windowsMetadataTask.exeInstallerFileName)

    override fun build(shell: Shell) {
        val path = shell.dir().resolve(windowsMetadataTask.exeInstallerFileName)

        // Fails only when the escape hatch is on and the site scheme isn't https, so an http site
        // with the hatch off passes.
        UserError.verify(!windowsConfig.manifests.msix.useUpdateEscapeHatch || siteURL.scheme == "https",
            "The update escape hatch can only be used with HTTPS download sites. Please either modify your `app.site.base-url` to use HTTPS or set `app.windows.manifests.msix.use-update-escape-hatch` to false.")

        // singleOrNull gives null both when no icon has size 64 and when several do, so duplicate
        // sizes also raise this error.
        val icon64 = UserError.verifyNotNull(windowsIcon.resolved.singleOrNull { it.size == 64 },
                "You must have a 64x64 icon image.")
        val icon128 = UserError.verifyNotNull(windowsIcon.resolved.singleOrNull { it.size == 128 },
                "You must have a 128x128 icon image.")

        Logger.debug { "Generating MSIX stub for ${windowsMetadataTask.appInstallerFileName(CPUArchitectures.AMD64)} with identity name ${msixPackageIdentity.identityName}" }

        // An absent architecture passes empty strings for its appinstaller path and exe. single()
        // throws unless a present app has exactly one start-menu entry point.
        generateMSIXStub(
                dest = path,
                logos = listOf(icon64.path, icon128.path),
                downloadURIBase = siteURL,
                appInstallerAmdPath = if (windowsAmdAppTask != null) windowsMetadataTask.appInstallerFileName(CPUArchitectures.AMD64) else "",
                appInstallerArmPath = if (windowsArmAppTask != null) windowsMetadataTask.appInstallerFileName(CPUArchitectures.AARCH64) else "",
                msixPackageIdentity = msixPackageIdentity,
                iconFile = windowsIcon.result,
                amdAppExe = if (windowsAmdAppTask != null) windowsAmdAppTask!!.exes.startMenuEntryPoints.single() else "",
                armAppExe = if (windowsArmAppTask != null) windowsArmAppTask!!.exes.startMenuEntryPoints.single() else "",
                certFile = windowsMetadataTask.selfSignedCertificateFile ?: "",
                exeInstaller = windowsMetadataTask.exeInstallerFileName,
                displayName = appDisplayName,
                updates = windowsConfig.updates,
                useEscapeHatch = windowsConfig.manifests.msix.useUpdateEscapeHatch,
                theme = windowsConfig.installer.theme ?: "",
                console = windowsConfig.console ?: false
            )

        // Without a signing key, the stub written above is left as is and is not signed.
        if (keys.signingKey != null) {
            Logger.debug { "Signing MSIX stub" }
            signerTask.result.sign(path)
        }
    }
}

/** The Windows app of each CPU, or null when app.machines doesn't list that Windows machine. */
private fun makeWindowsAmdAppTask(build: ConveyorBuildContext): WindowsAppTask? = build.objectForMachine(Machine.WINDOWS_AMD64, WindowsAppTask::class)
private fun makeWindowsArmAppTask(build: ConveyorBuildContext): WindowsAppTask? = build.objectForMachine(Machine.WINDOWS_AARCH64, WindowsAppTask::class)
