/*
 * Lays out the file tree of a Linux package under a staging root, and reads which shared libraries
 * its ELF binaries need. build copies the input files into the install path, removes ELF files
 * that aren't Linux binaries and marks bin/ entries executable. It then writes the desktop, MIME,
 * icon and AppStream metadata, the systemd units, the nginx and Apache configs and the symlinks.
 * It returns a map of service and web config file names. Settings come through ConfigAccess, and
 * the absolute prefix and install paths are reused relative to the staging root, while subclasses
 * can call findDSODependencies to list each ELF file's needed libraries that the package doesn't
 * itself hold.
 */
package hydraulic.conveyor.linux

import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.ProgressEmitter
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigAsINIFile
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.HTTPServerConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.osdetect.ElfDetector
import hydraulic.cryptography.PGPClearSigner
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import java.nio.file.FileAlreadyExistsException

import net.fornwall.jelf.ElfFile

import org.tinylog.kotlin.Logger

/**
 * Open so subclasses can override build and createSymLinks and call findDSODependencies; config is
 * protected for the same reason.
 */
open class LinuxPackageContentsBuilder(
    protected val config: ConfigAccess,
    private val files: Path,
    private val icons: List<Icon>,
) {

    /**
     * Every setting the builder reads; prefix and installPath must start with '/', since the lazy
     * fields below check the first character and then drop it.
     */
    interface ConfigAccess {
        val prefix: String
        val installPath: String
        val fsname: String
        val longFsname: String
        val longFsnameDir: String
        val rdnsName: String
        val urlSchemes: List<String>
        val vendor: String?
        val version: String
        val revision: Int
        val linux: LinuxConfig
        val http: HTTPServerConfig?
        val repoBaseURL: URI
        val compressionLevel: AppConfig.CompressionLevel
        val pgpSigner: PGPClearSigner
        val debianDistro: LinuxConfig.DebianDistroConfig

        /**
         * Computed on each read, so a bad version or revision throws UserError when this property
         * is first used, not when the config object is made.
         */
        val versionString: String
            get() = versionString(version, revision)

        companion object {
            fun versionString(version: String, revision: Int): String {
                // A revision of zero or less is left out: version "1.2" with revision 0 gives
                // "1.2", with revision 3 gives "1.2-3".
                val useRevision = revision > 0
                val versionString = if (useRevision) "$version-$revision" else version
                if (!isVersionStringOK(versionString)) {
                    throw UserError("""
                        Linux package version `${versionString}` is invalid. Version strings must obey these rules:
                        
                        • If there's a dash, that separates the version from the optional revision.
                        • Both version and revision may consist of a digit then digits, letters and . + ~ 
                    """.trimIndent())
                }

                return versionString
            }
        }
    }

    /**
     * "/usr" becomes "usr" so it can be joined under the staging root; a relative value fails
     * check with IllegalStateException, and an empty one fails on the index.
     */
    protected val prefix: String by lazy {
        config.prefix.also { check(it[0] == '/') }.drop(1)
    }
    protected val installPath: String by lazy {
        config.installPath.also { check(it[0] == '/') }.drop(1)
    }

    /**
     * Relative to the staging root; maybeRelocateConf puts its config directory symlink here.
     */
    private val etcPathRelative: String by lazy {
        "etc/${config.longFsnameDir}"
    }

    /**
     * Like prefix and installPath these carry no leading slash, so they join onto the staging
     * directory.
     */
    protected val nginxDir: String by lazy { nginxDirDefault() }
    protected val apacheDir: String by lazy { apacheDirDefault() }

    open fun build(fsRoot: Path): Map<String, String?> =
        Shell.at(fsRoot).use { shell ->
            with(shell) {
                val appDir = dir() / fsRoot / installPath
                // Copy the input files into the install directory.
                Files.createDirectories(appDir)
                cp(files, appDir)
                deleteNonLinuxFiles(appDir)
                markBinariesAsExecutable(appDir)

                // Desktop, MIME, icon and AppStream files are only written when at least one icon
                // is given.
                if (icons.isNotEmpty())
                    maybeCreateDesktopMetadata()

                HashMap<String, String?>().apply {
                    // SERVICE_NAMES holds space-separated unit file names and the two config keys
                    // hold bare file names; each value is null when there is nothing of that kind
                    // to install.
                    put("SERVICE_NAMES", createServiceUnits())
                    put("NGINX_CONFIG_FILE", createNginxConfig())
                    put("APACHE_CONFIG_FILE", createApacheConfig())
                    createSymLinks()
                    // Link following is turned off before the last chmod because the tree now
                    // holds symlinks, some with absolute targets that point outside it.
                    setSymLinkFollowing(Shell.SymlinkFollowing.NEVER_FOLLOW)
                    Logger.debug { buildLogMessage(shell) }
                    chmod(".", "g-w", "g-w")
                }
            }
        }

    /**
     * An ELF file counts as a Linux binary when its flavor is unknown, linux or linux-muslc; any
     * other ELF falls through to the shebang test, which it won't pass, so it returns null.
     * Directories and files shorter than two bytes also return null.
     */
    private fun isExecutableOnLinux(path: Path): LinuxExecutable? {
        if (!Files.isRegularFile(path)) return null
        if (ElfDetector.isElf(path)) {
            when (ElfDetector(path).unixFlavor) {
                "unknown", "linux", "linux-muslc" -> return LinuxExecutable.ELF
            }
        }

        Files.newInputStream(path).use {
            val firstTwo = it.readNBytes(2)
            if (firstTwo.size < 2) return null
            if (firstTwo[0] == '#'.code.toByte() && firstTwo[1] == '!'.code.toByte())
                return LinuxExecutable.SCRIPT
            else
                return null
        }
    }

    private fun Shell.markBinariesAsExecutable(appPath: Path) {
        // Grant executable permissions to files in bin/
        val binPath = path("${appPath}/bin")
        // Nothing is marked when the install tree has no bin directory.
        if (Files.notExists(binPath)) return
        ls("$appPath/bin").forEach { chmod(it, "+x", "") }
    }

    /** Deletes ELF binaries that can't run on Linux. */
    private fun deleteNonLinuxFiles(dir: Path) {

        // use closes the walk's directory handles; a file whose detection throws is logged and
        // kept rather than deleted.
        Files.walk(dir).use {
            it.filter {
                try {
                    ElfDetector.isElf(it) && isExecutableOnLinux(it) == null
                } catch (e: Exception) {
                    Logger.error(e, "ELF detection failure whilst attempting to examine $it")
                    false
                }
            }.forEach { elfFile ->
                deleteFile(elfFile)
            }
        }
    }

    private fun Shell.maybeCreateDesktopMetadata() {
        if (icons.isEmpty()) return

        // Generate the .desktop file
        var desktopFile = config.linux.desktopFile
        // Collects each association's MIME type, with duplicates merged, for the MimeType key
        // below.
        val fileMimeTypes = LinkedHashSet<String>()

        if (config.linux.fileAssociations.isNotEmpty()) {
            // Each association becomes one mime-type element holding one glob line per extension,
            // indented four spaces inside mime-info. For example, rdnsName "org.sample.editor" and
            // extensions ["note", "txt"] with no MIME type give
            // "application/vnd.org.sample.editor.note" and globs for *.note and *.txt.
            val mimeFileContent = config.linux.fileAssociations.joinToString("\n") { fileAssoc ->
                // If no MIME type is specified, derive one from the reverse DNS name and the first extension
                val mimeType = fileAssoc.mimeType ?: ("application/vnd." + config.rdnsName + "." + fileAssoc.extensions.first()).also {
                    PrintUtils.warnOnce(
                        "No MIME type defined for file extension(s) ${fileAssoc.extensions.joinToString(", ") { mimeTypeExtension(it) }}, using \"$it\"."
                    )
                }

                // Store for the .desktop file, along with url handlers
                fileMimeTypes.add(mimeType)

                """
                <mime-type type="$mimeType">
                %s
                </mime-type>
                """.trimIndent().format(fileAssoc.extensions.joinToString("\n") { mimeTypeEntry(it) }.prependIndent("    "))
            }.prependIndent("    ")

            val mimeContent = """<?xml version="1.0" encoding="UTF-8"?>
<mime-info xmlns="http://www.freedesktop.org/standards/shared-mime-info">
%s
</mime-info>""".format(mimeFileContent)

            // Named after longFsname, so each package writes its own definitions file under
            // prefix/share/mime/packages.
            val mimeFile = dir() / prefix / "share" / "mime" / "packages" / "${config.longFsname}.xml"

            write(mimeFile, mimeContent)

            // Exec is only changed when file associations exist and the desktop file already has
            // an Exec key.
            if (desktopFile.hasPath("\"Desktop Entry\".Exec")) {
                val exec = desktopFile.getString("\"Desktop Entry\".Exec")
                // Only append %f if the Exec value has no file/URL placeholder yet
                if (!exec.contains("""\s%[fFuU]\b""".toRegex()))
                    desktopFile = desktopFile.withValue("\"Desktop Entry\".Exec", ConfigValueFactory.fromAnyRef("$exec %f"))
            }
        }

        val mimeTypes = if (desktopFile.hasPath("\"Desktop Entry\".MimeType")) desktopFile.getString("\"Desktop Entry\".MimeType") else null
        // Joins the MimeType entries already present, x-scheme-handler/<scheme> for each URL
        // scheme and the file MIME types into a sorted, ';'-joined list, or null when empty. For
        // example, "text/plain;" plus scheme "myapp" gives "text/plain;x-scheme-handler/myapp".
        val allMimeTypes = (mimeTypes?.split(";")?.filter { it.isNotEmpty() }?.toSet().orEmpty() + config.urlSchemes.map { "x-scheme-handler/$it" }.toSet() + fileMimeTypes)
            .sorted()
            .joinToString(";")
            .takeIf { it.isNotEmpty() }

        // The key is only rewritten when the merged text differs, so a trailing ';' in the given
        // value also causes a rewrite.
        if (allMimeTypes != mimeTypes) {
            desktopFile = desktopFile.withValue("\"Desktop Entry\".MimeType", ConfigValueFactory.fromAnyRef(allMimeTypes))
        }

        val desktopIniFile = ConfigAsINIFile(desktopFile, listOf("Desktop Entry"), null, false, null)
        write(dir() / prefix / "share" / "applications" / desktopIniFile.fileName, desktopIniFile.content.trimIndent())

        // Install the icons where XDG requires it
        for (icon in icons) {
            // A 256 pixel icon goes into hicolor/256x256/apps, named after longFsname.
            val nameSize = "${icon.size}x${icon.size}"
            cp(icon.path, "${dir()}/$prefix/share/icons/hicolor/$nameSize/apps/${config.longFsname}.png")
        }

        // Write out the AppStream metadata file
        write("${dir()}/$prefix/share/metainfo/${config.linux.appstream.fileName}", config.linux.appstream.content)
    }

    /**
     * Returns null when there is no http section, no nginx text or the port is 0; otherwise it
     * returns just the written file's name, not its path.
     */
    private fun Shell.createNginxConfig(): String? {
        val nginxConfig = (config.http?.nginx ?: return null).trimIndent()
        if (config.http?.port == 0) return null
        val configFile = dir() / nginxDir / "${config.longFsname}.conf"
        return write(configFile, nginxConfig).fileName.toString()
    }

    /**
     * Same rules as createNginxConfig, but the file goes into the Apache sites directory.
     */
    private fun Shell.createApacheConfig(): String? {
        val apacheConfig = (config.http?.apache ?: return null).trimIndent()
        if (config.http?.port == 0) return null
        val configFile = dir() / apacheDir / "${config.longFsname}.conf"
        return write(configFile, apacheConfig).fileName.toString()
    }

    private fun Shell.createServiceUnits(): String? {
        // An empty service list returns null at once, so no systemd directory is made.
        val services = config.linux.services.ifEmpty { return null }
        val systemdPath = dir() / prefix / "lib/systemd/system"
        return services.map { serviceFile ->
            write(systemdPath / serviceFile.fileName, serviceFile.content.trimIndent())
            serviceFile.fileName
        }.joinToString(" ")
    }

    /**
     * The config directory link is made before the user's extra symlinks, and subclasses can
     * override this to add more links.
     */
    protected open fun Shell.createSymLinks() {
        maybeRelocateConf()
        addExtraRequestedSymlinks()
    }

    private fun Shell.addExtraRequestedSymlinks() {
        // An absolute link name is placed relative to the staging root; a relative one goes under
        // the install path. Entries with a blank target are skipped.
        for ((relPath, target) in config.linux.symlinks) {
            if (target.isBlank()) continue
            try {
                val fullPath = if (relPath.startsWith('/'))
                    dir() / relPath.drop(1)
                else
                    dir() / installPath / relPath

                // An existing file or directory at the link name is deleted with a warning, so the
                // requested link wins over the input.
                if (Files.exists(fullPath)) {
                    PrintUtils.printWarning("An entry for the symlink $relPath already exists in the working directory, deleting.")
                    rm(fullPath)
                }

                // Parent directories are created so link names in new directories work.
                Files.createDirectories(fullPath.parent)

                // Keep absolute symlinks working when building on Windows.
                val actualTarget = if (target.startsWith('/') && CurrentOperatingSystem.isRunningOnWindows()) {
                    "c:\\" + target.replace('/', '\\')
                } else {
                    target
                }

                Logger.debug { symlinkLogMessage(fullPath, actualTarget) }
                // The target is stored as given and isn't resolved inside the staging tree, so
                // absolute targets point at installed locations.
                val actualTargetPath = Paths.get(actualTarget)
                Files.createSymbolicLink(fullPath, actualTargetPath)
            } catch (e: FileAlreadyExistsException) {
                // Reached when the link name is taken by an entry the existence check doesn't see,
                // such as a dangling link; this is reported as a user error.
                throw UserError("A requested symlink name already exists in one of the inputs: $relPath")
            }
        }
    }

    /**
     * For example, installPath "/opt/app", confDir "conf" and longFsnameDir "app" make etc/app a
     * symlink to /opt/app/conf; nothing happens when confDir is unset or isn't a directory in the
     * copied files.
     */
    private fun Shell.maybeRelocateConf() {
        val confDir = config.linux.confDir ?: return
        val userSpecifiedConfDirAtInput = dir() / installPath / confDir
        if (!Files.isDirectory(userSpecifiedConfDirAtInput))
            return
        val etcPathAbsolute = dir() / etcPathRelative
        Files.createDirectories(etcPathAbsolute.parent)
        val installedConfDir = "/${installPath}/${confDir}"
        val symlinkTarget = Paths.get(installedConfDir)
        Files.createSymbolicLink(etcPathAbsolute, symlinkTarget)
    }

    /**
     * One edge of the dependency graph: an ELF file's name and the name of a library it needs.
     */
    protected class Dependency(
        val library: String,
        val dependsOn: String
    )

    /**
     * Walks fsRoot for Linux ELF files and returns their needed libraries that no file in the tree
     * supplies.
     */
    protected fun findDSODependencies(tracker: ProgressReport.Tracker, fsRoot: Path): Set<Dependency> {
        val elfFiles = findELFFiles(fsRoot)
        Logger.debug { dsoLogMessage(elfFiles) }
        return readLibraryDependencies(elfFiles, tracker)
    }


    private fun findELFFiles(fsRoot: Path): Set<Path> {
        return Files.walk(fsRoot).use {
            it.parallel().filter {
                // Detection errors become null through runCatching, so unreadable files are
                // skipped; scripts are left out because only ELF passes.
                runCatching { isExecutableOnLinux(it) }.getOrNull() == LinuxExecutable.ELF
            }.toList().toSet()
        }
    }

    private fun readLibraryDependencies(
        elfFiles: Set<Path>,
        tracker: ProgressReport.Tracker
    ): Set<Dependency> {
        // An empty set returns early, before any progress report is made.
        if (elfFiles.isEmpty()) return setOf()
        // File names, not paths, are matched against needed library names, so a library anywhere
        // in the tree counts.
        val fileNames = elfFiles.map { it.fileName.toString() }.toSet()
        val report = ProgressReport.create("Reading ELF library dependencies", elfFiles.size.toLong())
        return ProgressEmitter(report, tracker).use { progress ->
            elfFiles.safeParallelStream().flatMap {
                // Files are read in parallel, and each one adds a step to the progress report when
                // it finishes.
                readLibraryDependenciesFromFile(it, fileNames).also { progress.increment() }.stream()
            }.toList().toSet()
        }
    }

    /**
     * The file is parsed before the architecture test, so a file for an unmapped CPU is still read
     * but returns an empty list.
     */
    protected fun readLibraryDependenciesFromFile(elfPath: Path, inPackage: Set<String>): List<Dependency> {
        val cpuArch = getLinuxCPUArch(elfPath)
        val elf = Files.newInputStream(elfPath).use { input -> ElfFile.from(input) }
        if (cpuArch == null) {
            return listOf()
        }
        val dynamicSection = elf.getDynamicSection()
        // A needed library is dropped when any package file name starts with it: needing
        // "libfoo.so.1" is met by a shipped "libfoo.so.1.2.3". A missing dynamic section means no
        // dependencies.
        val libs = dynamicSection?.neededLibraries?.filter { lib ->
            inPackage.none { it.startsWith(lib) }
        } ?: run {
            Logger.trace("ELF file $elfPath is statically linked.")
            return listOf()
        }
        Logger.debug("${elfPath.fileName} needs ${libs.joinToString(", ")}")
        return libs.map { Dependency(elfPath.fileName.toString(), it) }
    }

    /**
     * Maps the ELF machine type to Debian's architecture names; any other architecture returns
     * null, and its files are skipped.
     */
    private fun getLinuxCPUArch(elfFile: Path): String? {
        return when (ElfDetector(elfFile).architecture) {
            CPUArchitectures.AMD64 -> "amd64"
            CPUArchitectures.X86 -> "i386"
            CPUArchitectures.AARCH64 -> "arm64"
            CPUArchitectures.ARM7 -> "arm"
            else -> {
                Logger.debug { cpuArchLogMessage(elfFile) }
                null
            }
        }
    }

    private enum class LinuxExecutable {
        ELF,
        SCRIPT,
    }

    companion object {
        internal fun isVersionStringOK(versionString: String): Boolean {
            // A version made only of zero parts, such as "0" or "0.0", is rejected; "0-1" splits
            // into a single "0-1" part and passes this test.
            if (versionString.split(".").all { it == "0" }) return false
            // The whole string must match, so "1.0~beta-2" passes but "v1.0" fails because it must
            // start with a digit.
            val match = linuxVersionRegex.matchEntire(versionString)
            return match != null
        }
    }
}

/**
 * Debian's version rules as the error message in [LinuxPackageContentsBuilder.ConfigAccess.versionString] states
 * them: a version, then optionally a dash and a revision, each a digit followed by digits, letters and `.+~`.
 */
private val linuxVersionRegex = Regex("[0-9][A-Za-z0-9.+~]*(-[0-9][A-Za-z0-9.+~]*)?")

/** Debian's nginx reads every `.conf` file in this directory. */
private fun nginxDirDefault() = "etc/nginx/conf.d"

/** Debian's Apache sites, turned on with `a2ensite` by the package scripts. */
private fun apacheDirDefault() = "etc/apache2/sites-available"

private fun deleteFile(file: Path) {
    Logger.debug { "Deleting $file, which isn't a Linux binary" }
    // Throws if the file can't be deleted, which stops the walk in deleteNonLinuxFiles.
    Files.delete(file)
}

private fun mimeTypeExtension(extension: String) = ".$extension"

/** One extension's line of a shared-mime-info type. */
private fun mimeTypeEntry(extension: String) = """<glob pattern="*.$extension"/>"""

private fun buildLogMessage(shell: Shell) = "Laid out the Linux package files in ${shell.dir()}"

private fun symlinkLogMessage(link: Path, target: String) = "Creating symlink $link -> $target"

/**
 * Paths are sorted so the debug list is in a stable order even though they were found by a
 * parallel walk.
 */
private fun dsoLogMessage(elfFiles: Set<Path>) = "ELF files to read library dependencies from:\n" + elfFiles.sorted().bulletedList()

private fun cpuArchLogMessage(elfFile: Path) = "$elfFile is for a CPU without a Debian architecture, skipping it"
