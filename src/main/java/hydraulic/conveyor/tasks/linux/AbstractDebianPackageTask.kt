package hydraulic.conveyor.tasks.linux

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.DebianPackageContentsBuilder
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.linux.getDpkgName
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.tinylog.kotlin.Logger

/**
 * Builds a DEB package for one Linux machine.
 */
abstract class AbstractDebianPackageTask(build: ConveyorBuildContext,

    private val linuxAppTask: LinuxAppTask,

    val machine: LinuxMachine,

    val config: LinuxPackageContentsBuilder.ConfigAccess,

    private val releaseConfig: LinuxReleaseConfigAccess,

    private val remoteSiteCheckTask: RemoteSiteCheckTask?,

    private val renderedIconsTask: RenderedIconsTask?,

    private val rootInputsTask: LinuxPackageRootInputsTask,
) : CachedTreeTask(build, 9) {
    private val distro: DebianIndexesTask.Distribution
    private val debianIndexesTask: DebianIndexesTask

    protected open val progressReportBase: ProgressReport? = null

    /** File name of the produced DEB. */
    private val debFileName: String

    private val aptMode: DebianPackageContentsBuilder.AptSupport
        get() {
            // With no remote site check there is no repository to point at, so apt support is
            // turned off entirely.
            return if (remoteSiteCheckTask == null) {
                DebianPackageContentsBuilder.AptSupport.NONE
            } else if (remoteSiteCheckTask.result.shouldUseFlatDebianLayout) {
                DebianPackageContentsBuilder.AptSupport.FLAT
            } else {
                DebianPackageContentsBuilder.AptSupport.NESTED
            }
        }

    override val cacheKey: String
        get() {
            // Repository details join the cache key only when apt support is on, so changing the
            // base URL or signing key rebuilds the package only in that case.
            return config.toString() + (if (aptMode != DebianPackageContentsBuilder.AptSupport.NONE) "\n\n" + """
            ## Repository
            
            Base URL: ${config.repoBaseURL}
            Apt layout: ${aptMode}
            Public key: ${config.pgpSigner.publicKeyText}
        """.trimIndent() else "")
        }

    override fun build(shell: Shell) {
        // Directory the package contents are assembled in.
        val packageDir: Path = shell.div(shell.dir(), "package").apply { Files.createDirectories(this) }

        val contentsBuilder: DebianPackageContentsBuilder = DebianPackageContentsBuilder(
            packageDir,
            config,
            linuxAppTask.result.root,
            progressTracker,
            machine.cpu,
            debianIndexesTask.result,
            renderedIconsTask?.resolved ?: emptyList(),
            aptMode
        )
        // Writes the app files and the DEBIAN control files into packageDir; compressToFinalDEB later
        // splits these two apart.
        contentsBuilder.build(packageDir)

        // Copy helpers into package.
        shell.cp(rootInputsTask.result, packageDir)

        // Execute packaging op.
        val out: Path = compressToFinalDEB(packageDir, debFileName)
        Logger.debug { "Created $out" }
        shell.xattr(out, "control", contentsBuilder.controlFile)
    }

    override fun getResult(): Path
        {
            // The task's cached tree is a directory; the package is the single file named
            // debFileName inside it.
            return super.result.resolve(debFileName)
        }

    private fun compressToFinalDEB(directory: Path, debName: String): Path {
        // A .deb is an ar archive holding debian-binary, the control tarball and the data tarball.
        // Changes to this method need to be made with care because it's easy to make a .deb that won't install.
        val shell: Shell = shell()
        shell.cd(directory)

        // No compression for NONE, gz for LOW and MEDIUM, xz for HIGH.
        val compressionType: String = when (config.compressionLevel) {
            AppConfig.CompressionLevel.NONE -> ""
            AppConfig.CompressionLevel.LOW -> ".gz"
            AppConfig.CompressionLevel.MEDIUM -> ".gz"
            AppConfig.CompressionLevel.HIGH -> ".xz"
        }

        val control = "control.tar" + compressionType
        val data = "data.tar" + compressionType

        // Fixed owner and timestamp on the contents so the output is reproducible.
        shell.tarOptions.userID = 0L
        shell.tarOptions.groupID = 0L
        shell.tarOptions.userName = "root"
        shell.tarOptions.groupName = "root"
        // Owner, group and mtime are pinned so identical inputs give byte-identical tarballs and a
        // stable cache result.
        shell.tarOptions.mtime = Instant.parse("2010-01-01T00:01:00.00Z")

        // The tarballs are written in the parent of the package directory, so they never end up
        // inside the tree being archived.
        shell.cd("..")
        // Symlinks are stored as links rather than followed, so links in the app tree stay links
        // in the installed package.
        shell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW

        Logger.debug { "Packaging $directory" }
        // Group write permission is cleared across the whole tree before archiving, so no packaged
        // file is group-writable once installed.
        shell.chmod(directory, "g-w", "g-w")
        Logger.debug { "Removed group write permission under $directory, working directory is ${shell.dir()}" }

        // The control tarball is built from the DEBIAN directory.
        val controlMessage = "Creating control tarball from $directory/DEBIAN"
        val controlStart = System.nanoTime()
        try {
            shell.tar(shell.div(directory, "DEBIAN"), shell.div(shell.dir(), control))
        } finally {
            // Elapsed nanoseconds divided by 1,000,000 gives milliseconds, for example 2,500,000
            // ns is logged as 2 msec.
            val took = (System.nanoTime() - controlStart) / 1000000
            org.tinylog.Logger.debug { "$controlMessage [finished, took $took msec]" }
        }
        // DEBIAN is deleted after it is archived so the data tarball taken from the same directory
        // does not also contain it.
        shell.rm(shell.div(directory, "DEBIAN"))

        // The data tarball contains everything else that goes in the installation.
        val dataMessage = "Creating data tarball from $directory"
        val dataStart = System.nanoTime()
        try {
            shell.tar(directory, shell.div(shell.dir(), data))
        } finally {
            val took = (System.nanoTime() - dataStart) / 1000000
            org.tinylog.Logger.debug { "$dataMessage [finished, took $took msec]" }
        }
        shell.rm(directory)

        // Merge two tars into a deb. A deb is actually just an 'ar'!
        // Overall structure is:
        //
        // debian-binary      <-- must come first.
        // control.tar.gz
        // data.tar.gz
        val tracker: ProgressReport.Tracker? = shell.progressTracker
        try {
            tracker?.report(ProgressReport.createIndeterminate("Completing DEB"))
            val outFile: Path = shell.div(shell.dir(), debName)
            Files.newOutputStream(outFile)
                .buffered()
                .use { os ->
                    ArArchiveOutputStream(os).use { out ->
                        // Entry must come first.
                        out.putArchiveEntry(makeEntry("debian-binary", 4))
                        // The debian-binary member holds the format version "2.0\n", exactly 4
                        // bytes, matching the size declared in its entry; changing the text means
                        // changing that size.
                        val bytes = "2.0\n".toByteArray(Charsets.UTF_8)
                        out.write(bytes)
                        out.closeArchiveEntry()

                        // Control comes next.
                        transfer(out, shell, control)

                        // Now data.
                        transfer(out, shell, data)
                    }
                }
        } finally {
            // Reported as complete in a finally block so the tracker never stays indeterminate,
            // even if writing the archive fails.
            tracker?.report(ProgressReport.create("Completing DEB", 1, 1))
        }
        // The intermediate tarballs are removed once merged; only the .deb remains in the working
        // directory.
        shell.rm(control)
        shell.rm(data)

        return shell.path(debName)
    }

    private fun makeEntry(name: String, size: Long): ArArchiveEntry {
        // Mode 420 is rw-r--r--.
        return ArArchiveEntry(name, size, 0, 0, 420, 0L)
    }

    private fun transfer(out: ArArchiveOutputStream, shell: Shell, fileName: String) {
        // The entry size is taken from the file on disk before copying, so the tarball must be
        // complete and unchanged when this runs or the ar header will disagree with the bytes
        // written.
        out.putArchiveEntry(makeEntry(fileName, Files.size(shell.path(fileName))))
        Files.newInputStream(shell.div(shell.dir(), fileName))
            .buffered()
            .use { input -> input.transferTo(out) }
        out.closeArchiveEntry()
    }

    init {
        distro = DebianIndexesTask.Distribution(config.debianDistro.mirrors, config.debianDistro.name, machine.cpu)
        debianIndexesTask = DebianIndexesTask(build, distro)
        // Any C library other than glibc adds "muslc" to the file name, so glibc and musl builds
        // for the same CPU get different names.
        val muslPart = if (machine.cLibrary != CLibraries.GLIBC) "muslc" else ""
        debFileName = releaseConfig.debFileNameFor(getDpkgName(machine.cpu), muslPart)
    }
}
