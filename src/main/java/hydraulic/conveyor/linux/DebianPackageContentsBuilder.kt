package hydraulic.conveyor.linux

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.config.models.Icon
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText

/** The Debian name of [cpu]'s architecture: amd64 or arm64. */
fun getDpkgName(cpu: CPUArchitecture): String = when (cpu) {
    // Debian's names differ from CPUArchitectures: AARCH64 is arm64 to dpkg. Any other CPU throws,
    // so no .deb is made for it.
    CPUArchitectures.AMD64 -> "amd64"
    CPUArchitectures.AARCH64 -> "arm64"
    else -> throw IllegalArgumentException("Debian packages can't be made for ${cpu.displayName}.")
}

/**
 * The top-level function and this extension would both compile to a static
 * getDpkgName(CPUArchitecture) in the same file class. The JVM name keeps them apart.
 */
@JvmName("dpkgNameOf")
fun CPUArchitecture.getDpkgName(): String = getDpkgName(this)

/**
 * Lays out the files of a .deb under `fsRoot`: the app's files as [LinuxPackageContentsBuilder] places them, the apt
 * source and key when the package is published in an apt repository, and in `DEBIAN` the control file and the
 * maintainer scripts. The Depends field lists the Debian packages holding the libraries that the package's ELF
 * files need and don't bring, looked up in the distribution's contents [index].
 */
class DebianPackageContentsBuilder(
    fsRoot: Path,
    config: ConfigAccess,
    appFiles: Path,
    private val tracker: ProgressReport.Tracker,
    private val cpu: CPUArchitecture,
    private val index: DebianIndexAccess,
    icons: List<Icon>,
    private val aptSupport: AptSupport,
) : LinuxPackageContentsBuilder(config, appFiles, icons) {
    /** Whether the package adds its own apt repository, and in which layout that repository is. */
    enum class AptSupport { NONE, FLAT, NESTED }

    // Lies inside fsRoot but holds package metadata, so installedSizeKiB leaves it out.
    private val debianDir = fsRoot.resolve("DEBIAN")

    /** The text of `DEBIAN/control`, once [build] has run. */
    lateinit var controlFile: String
        private set

    override fun build(fsRoot: Path): Map<String, String?> {
        // The app's files, and then the apt source, must be on disk before Installed-Size and
        // Depends are computed from fsRoot. Anything written after them is neither counted nor
        // scanned.
        val scriptVariables = super.build(fsRoot)
        if (aptSupport != AptSupport.NONE)
            addAptSource(fsRoot)
        // linkedMapOf keeps these fields in the order listed.
        val defaults = linkedMapOf(
            "Package" to config.fsname,
            "Version" to config.versionString,
            "Architecture" to getDpkgName(cpu),
            "Maintainer" to "${config.vendor ?: config.fsname} <${config.linux.contactEmail}>",
            "Section" to "misc",
            "Priority" to "optional",
            "Installed-Size" to installedSizeKiB(fsRoot).toString(),
            "Description" to description(),
        )
        controlFile = config.linux.debianControlFile(defaults, findPackageDependencies(fsRoot))
        Files.createDirectories(debianDir)
        debianDir.resolve("control").writeText(controlFile)
        writeMaintainerScripts(scriptVariables)
        return scriptVariables
    }

    private fun description(): String {
        val key = "\"Desktop Entry\".Name"
        val desktopFile = config.linux.desktopFile
        return if (desktopFile.hasPath(key)) desktopFile.getString(key) else config.fsname
    }

    /** Points apt at the repository the package is published in, and trusts the key its index is signed with. */
    private fun addAptSource(fsRoot: Path) {
        // Both forms are flat repository lines relative to repoBaseURL: "./" has the index at the
        // base URL, "debian/" has it one directory down.
        val directory = if (aptSupport == AptSupport.FLAT) "./" else "debian/"
        val etcApt = fsRoot.resolve("etc/apt")
        Files.createDirectories(etcApt.resolve("sources.list.d"))
        Files.createDirectories(etcApt.resolve("trusted.gpg.d"))
        etcApt.resolve("sources.list.d/${config.longFsname}.list").writeText("deb ${config.repoBaseURL} $directory\n")
        etcApt.resolve("trusted.gpg.d/${config.longFsname}.asc").writeText(config.pgpSigner.publicKeyText)
    }

    // Rounds up to whole KiB: 1 byte gives 1, 1025 bytes give 2. Files.walk holds directory
    // handles open until closed, hence use.
    private fun installedSizeKiB(fsRoot: Path): Long = Files.walk(fsRoot).use { paths ->
        paths.filter { !it.startsWith(debianDir) && it.isRegularFile() }.mapToLong { Files.size(it) }.sum()
    }.let { (it + 1023) / 1024 }

    /**
     * The packages that hold the libraries needed by the package's ELF files. A library found in no package is an
     * error unless `app.linux.ignore-dangling-dependencies` names it.
     */
    private fun findPackageDependencies(fsRoot: Path): List<String> {
        val dependencies = findDSODependencies(tracker, fsRoot)
        // No ELF file needs anything, so the contents index isn't read at all.
        if (dependencies.isEmpty()) return emptyList()
        // getDpkgName has already thrown for any CPU other than these two, so everything else here
        // is x86_64.
        val triplet = if (cpu == CPUArchitectures.AARCH64) "aarch64-linux-gnu" else "x86_64-linux-gnu"
        // The directories the dynamic loader searches, as the contents index writes them (no leading slash).
        val libraryDirs = listOf("lib/$triplet/", "usr/lib/$triplet/", "lib/", "usr/lib/", "lib64/", "usr/lib64/")
        val libraries = dependencies.map { it.dependsOn }.toSortedSet()
        // Each library is looked up in all six directories in one scan. For example, libfoo.so.1
        // becomes lib/x86_64-linux-gnu/libfoo.so.1, usr/lib/x86_64-linux-gnu/libfoo.so.1 and so
        // on. The first directory in list order that has a hit decides, and the first package at
        // that path is taken.
        val found = index.scan(libraries.flatMap { lib -> libraryDirs.map { it + lib } }.toSet(), tracker)
        // An index location reads [area/]section/package.
        val packageOf = libraries.associateWith { lib ->
            libraryDirs.firstNotNullOfOrNull { found[it + lib] }?.first()?.substringAfterLast('/')
        }
        // Listing a library as ignored only silences the error; it still adds nothing to Depends.
        val dangling = dependencies.filter { packageOf[it.dependsOn] == null && it.dependsOn !in config.linux.ignoreDanglingDependencies }
        if (dangling.isNotEmpty()) {
            throw UserError(
                "These libraries are needed but neither shipped in the package nor found in any package of Debian " +
                    "${config.debianDistro.name}:\n" +
                    dangling.sortedBy { it.dependsOn }.bulletedList { "${it.dependsOn} (needed by ${it.library})" } + "\n" +
                    "Add them to your inputs, or list them in app.linux.ignore-dangling-dependencies if they get onto " +
                    "users' machines another way."
            )
        }
        // Several libraries often come from one package, so duplicates are dropped. Sorting keeps
        // the control file the same from build to build.
        return packageOf.values.filterNotNull().distinct().sorted()
    }

    private fun writeMaintainerScripts(variables: Map<String, String?>) {
        // A script starts by setting the variables that the build returned, empty when unset, which its body tests.
        val header = "#!/bin/sh\nset -e\n\n" + variables.toSortedMap().entries.joinToString("") { (k, v) -> "$k=\"${v ?: ""}\"\n" }
        // The built-in bodies only act on these variables, so they are left out when all of them
        // are unset.
        val needed = variables.values.any { it != null }
        for (name in listOf("preinst", "postinst", "prerm", "postrm")) {
            // There is no built-in preinst, so that script is written only when the user supplies
            // one.
            val body = maintainerScriptBodies[name]?.takeIf { needed }?.trimIndent()
            val userScript = config.linux.debianPackageScript(name)?.trimIndent()
            if (body == null && userScript == null) continue
            val file = debianDir.resolve(name)
            // The built-in body comes before the user's script, and with set -e any failing
            // command stops the whole script.
            file.writeText(header + listOfNotNull(body, userScript).joinToString("\n\n") + "\n")
            // dpkg refuses maintainer scripts that aren't executable.
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"))
        }
    }

    // postinst acts only on "configure" and prerm only on "remove", so upgrades leave services
    // enabled. Reloads end in "|| true" so a stopped web server can't fail the install or removal.
    // The /run/systemd/system test skips systemctl on systems not booted with systemd.
    // SERVICE_NAMES is unquoted so that it splits into several unit names.
    private companion object {
        /** What the package does to its systemd services and web server configs when installed and removed. */
        val maintainerScriptBodies = mapOf(
            "postinst" to """
                if [ "${'$'}1" = configure ]; then
                    if [ -n "${'$'}SERVICE_NAMES" ] && [ -d /run/systemd/system ]; then
                        systemctl daemon-reload
                        systemctl enable ${'$'}SERVICE_NAMES
                        systemctl restart ${'$'}SERVICE_NAMES
                    fi
                    if [ -n "${'$'}APACHE_CONFIG_FILE" ] && command -v a2ensite >/dev/null; then
                        a2ensite -q "${'$'}APACHE_CONFIG_FILE"
                        systemctl reload apache2 || true
                    fi
                    if [ -n "${'$'}NGINX_CONFIG_FILE" ] && [ -d /run/systemd/system ]; then
                        systemctl reload nginx || true
                    fi
                fi
            """,
            "prerm" to """
                if [ "${'$'}1" = remove ]; then
                    if [ -n "${'$'}SERVICE_NAMES" ] && [ -d /run/systemd/system ]; then
                        systemctl disable --now ${'$'}SERVICE_NAMES || true
                    fi
                    if [ -n "${'$'}APACHE_CONFIG_FILE" ] && command -v a2dissite >/dev/null; then
                        a2dissite -q "${'$'}APACHE_CONFIG_FILE" || true
                    fi
                fi
            """,
            "postrm" to """
                if [ -d /run/systemd/system ]; then
                    [ -z "${'$'}SERVICE_NAMES" ] || systemctl daemon-reload || true
                    [ -z "${'$'}APACHE_CONFIG_FILE" ] || systemctl reload apache2 || true
                    [ -z "${'$'}NGINX_CONFIG_FILE" ] || systemctl reload nginx || true
                fi
            """,
        )
    }
}
