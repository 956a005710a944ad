/*
 * Runs its checks in order and stops at the first that fails or has nothing to compare. It stops
 * when nothing is published, when the publisher changed while the publisher ID is kept out of the
 * appinstaller name, when the stored hash is missing or equal, when the published appinstaller is
 * absent, or when it holds no version. Each failure goes to RemoteSiteCheckTask.siteCheckFailure
 * together with the site's consistency-check mode.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import hydraulic.utils.hashing.fingerprint

/**
 * Checks the new Windows release against what the download site has published, before the site is rebuilt: the
 * publisher must not change under the same `.appinstaller` file, and a changed package needs a higher version, as
 * Windows installs neither.
 */
@WindowsMachineScope
class WindowsSiteCheckTask(
    private val appConfig: AppConfig,
    private val msixPackageIdentity: MSIXPackageIdentity,
    private val msix: WindowsMSIXTask,
    private val windowsMetadataTask: WindowsMetadataTask,
    private val metadataTask: DownloadMetadataTask,
    private val cpu: CPUArchitecture,
) : BuildTask, Summarizable {
    override fun summarize(): String = "Windows site check for $cpu"

    override fun build(shell: Shell) {
        // Nothing published yet: nothing to check.
        val metadata = metadataTask.ignoringKnownCornerCases ?: return
        val mode = appConfig.site.consistencyChecks

        val previousPublisher = windowsMetadataTask.previousPublisher(metadata)
        // This fires only when append-publisher-id-to-appinstaller is explicitly false; a true or
        // unset value lets a changed publisher pass.
        if (previousPublisher != null && previousPublisher != msixPackageIdentity.publisher && appConfig.windows?.manifests?.msix?.appendPublisherIdToAppinstaller == false) {
            RemoteSiteCheckTask.siteCheckFailure(null, mode,
                "The Windows publisher changed from \"$previousPublisher\" to \"${msixPackageIdentity.publisher}\", so installed copies can't update from ${msix.appInstallerFileName}. " +
                "Remove app.windows.manifests.msix.append-publisher-id-to-appinstaller = false to publish the new package under a new .appinstaller file.")
            // Returning here keeps a publisher failure from being followed by the version check.
            return
        }

        // With no recorded hash for this CPU there is nothing to compare. An equal fingerprint
        // means the package didn't change, so it may keep its version.
        val previousHash = metadata.getProperty(WindowsMSIXTask.hashMetadataKey(cpu)) ?: return
        if (previousHash == fingerprint(msix.pathToGet)) return
        val published = try {
            HTTP.requestAsString(msix.appInstallerFileURL)
        } catch (e: HTTPException) {
            // A 404 means no .appinstaller is published at that URL, so there is nothing to
            // compare; any other HTTP error propagates.
            if (e.statusCode == 404) return else throw e
        }
        val previousVersion = Regex("""<MainPackage\b[^>]*\bVersion="([0-9.]+)"""").find(published)?.groupValues?.get(1) ?: return
        // An equal version also fails, because the package itself changed.
        if (compareVersionQuads(msixPackageIdentity.versionQuad, previousVersion) <= 0) {
            RemoteSiteCheckTask.siteCheckFailure(null, mode,
                "The Windows package changed but its version ${msixPackageIdentity.versionQuad} isn't higher than the published ${previousVersion}, so Windows won't update to it. " +
                "Raise app.version or app.revision.")
        }
    }

    companion object {
        fun compareVersionQuads(a: String, b: String): Int {
            val x = a.split('.').map { it.toInt() }
            val y = b.split('.').map { it.toInt() }
            return x.zip(y).map { (i, j) -> i.compareTo(j) }.firstOrNull { it != 0 } ?: x.size.compareTo(y.size)
        }
    }
}
