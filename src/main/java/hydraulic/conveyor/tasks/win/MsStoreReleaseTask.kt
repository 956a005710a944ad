/*
 * Unpacks the site's MSIX into a temporary tree, leaving out its packaging parts. It then rewrites
 * the identity in resources.pri and AppxManifest.xml to the Store's and packs the tree again
 * without signing it. getTaskUnavailability reports the task disabled when no Store identity name
 * is set, and build relies on that name with `!!`.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.PRIFileEditor
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import java.net.URLDecoder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.zip.ZipFile

/**
 * The MSIX for a Microsoft Store submission: the site's package with the identity that Partner Center reserved for the
 * app (`app.windows.store`), left unsigned because the Store signs what it publishes.
 */
@WindowsMachineScope
class MsStoreReleaseTask(
    private val windowsConfig: WindowsConfig,
    private val msix: WindowsMSIXTask,
    private val msixPackageIdentity: MSIXPackageIdentity,
) : BuildTask {
    private val store get() = windowsConfig.store

    /**
     * For example, app-x64.msix becomes app-x64.store.msix, and a name without the .msix suffix
     * just gets .store.msix appended.
     */
    val fileName: String get() = msix.fileName.removeSuffix(".msix") + ".store.msix"

    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        if (store.identityName == null)
            BuildTask.DisabledByConfiguration("app.windows.store.identity-name",
                "Set app.windows.store.identity-name and app.windows.store.publisher to the values Partner Center gives your app.")
        else null

    override fun build(shell: Shell) {
        val tree = shell.mktmp()
        val manifest = ZipFile(msix.pathToGet.toFile()).use { zip ->
            for (entry in zip.entries()) {
                // The manifest is passed to MSIXBuilder separately below, and the block map,
                // content types, signature and catalog belong to the package being replaced, so
                // none of them is copied into the tree.
                if (entry.isDirectory || entry.name in PACKAGING_PARTS) continue
                // Entry names are percent-decoded. Each `+` is first turned into %2B so that
                // URLDecoder keeps it as a plus rather than a space: "a+b%20c.txt" becomes "a+b
                // c.txt".
                val dest = tree.resolve(URLDecoder.decode(entry.name.replace("+", "%2B"), Charsets.UTF_8))
                Files.createDirectories(dest.parent)
                zip.getInputStream(entry).use { Files.copy(it, dest) }
            }
            // The manifest is read while the zip is still open and becomes the value of `use`.
            zip.getInputStream(zip.getEntry("AppxManifest.xml")).use { String(it.readAllBytes()) }
        }
        // The site package's resources.pri names the site identity: it is written again for the Store's.
        FileChannel.open(tree.resolve("resources.pri"), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { PRIFileEditor(store.identityName!!, it).generatePRI() }
        // This is the exact text that opens the site identity. If it's missing, check throws
        // IllegalStateException instead of letting a package with the site identity through.
        val identity = """<Identity Name="${msixPackageIdentity.identityName.xmlEscape()}" Publisher="${msixPackageIdentity.publisher.xmlEscape()}""""
        check(identity in manifest) { "The MSIX manifest doesn't start its identity as expected." }
        // Name and publisher are swapped in one replacement. PublisherDisplayName is rewritten
        // only when the Store config sets one; otherwise each match is kept as it was.
        val storeManifest = manifest
            .replace(identity, """<Identity Name="${store.identityName!!.xmlEscape()}" Publisher="${store.publisher.xmlEscape()}"""")
            .replace(Regex("<PublisherDisplayName>[^<]*</PublisherDisplayName>")) { match ->
                store.publisherDisplayName?.let { "<PublisherDisplayName>${it.xmlEscape()}</PublisherDisplayName>" } ?: match.value
            }
        // The tree is packed with the rewritten manifest and the MSIX MIME map into fileName in
        // the shell's directory.
        MSIXBuilder(tree).apply {
            this.manifest = storeManifest
            mimeMap = windowsConfig.manifests.msix.mimeTypes
        }.build(shell.path(fileName))
        PrintUtils.printInfo("Wrote ${shell.path(fileName)}: upload it in Partner Center.")
    }

    private companion object {
        /**
         * These are matched against full entry names, so only these exact paths are dropped.
         */
        val PACKAGING_PARTS = setOf("AppxManifest.xml", "AppxBlockMap.xml", "[Content_Types].xml", "AppxSignature.p7x", "AppxMetadata/CodeIntegrity.cat")
    }
}
