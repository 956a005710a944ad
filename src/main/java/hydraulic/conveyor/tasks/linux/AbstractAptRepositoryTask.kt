/*
 * Builds an APT repository tree from the Linux Debian package tasks: each .deb is copied in, a
 * Packages index is written plain and xz-compressed, then a Release file hashing both indexes and
 * a clear-signed InRelease copy. Subclasses pick the layout through flatLayout, where true writes
 * at the root, false writes under "debian", and null writes nothing. The cache key covers
 * architectures, package file names, layout, site name and the signing public key, so changing any
 * of them forces a rebuild.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell

import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlin.io.path.name
import kotlin.io.path.relativeTo

import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream

abstract class AbstractAptRepositoryTask(
    build: ConveyorBuildContext,
    private val keys: LinuxKeys,
    appConfig: AppConfig,
    private val releaseConfig: LinuxReleaseConfigAccess
): CachedTreeTask(build, 6 /* version */) {
    private val siteDisplayName = appConfig.site.displayName

    /**
     * listOfNotNull drops machines without a package task, so this holds zero, one or two tasks.
     */
    private val debianPackageTasks by lazy {
        listOfNotNull(
            build.objectForMachine(Machine.LINUX_AMD64, DebianPackageTask::class),
            build.objectForMachine(Machine.LINUX_AARCH64, DebianPackageTask::class),
        )
    }

    private val architectures by lazy {
        // Space-separated, and shared by the cache key and the Release Architectures field.
        debianPackageTasks.joinToString(" ") { architectureOf(it) }
    }

    /**
     * For a non-flat layout each value looks like "debian/<deb file name>".
     */
    val packagePaths: Map<CPUArchitecture, String> by lazy {
        debianPackageTasks.associateBy({ it.machine.cpu }, { getPathToDeb(it) })
    }

    protected abstract val flatLayout: Boolean?

    override fun getTaskDependencies(): TaskDependencies {
        // The package tasks must finish first, because build reads their result files and control
        // xattrs.
        return super.getTaskDependencies().plus(debianPackageTasks)
    }

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        val superUnavailability = super.getTaskUnavailability()
        return when {
            superUnavailability != null -> superUnavailability
            // An empty package list makes the task unavailable instead of publishing an empty
            // index.
            debianPackageTasks.isNotEmpty() -> null
            else -> BuildTask.Unavailable("No Debian packages available.")
        }
    }

    /**
     * Appending the public key text means a new signing key invalidates the cached tree.
     */
    override val cacheKey: String get() = """
            For architectures: $architectures
            Packages: ${debianPackageTasks.map { it.pathToGet.fileName }.joinToString(" ")}
            Layout: ${if(flatLayout == true) "" else "non-"}flat
            Site display name: $siteDisplayName

            ## Signing key

            """.trimIndent() + keys.getSigner().publicKeyText

    /**
     * A null flatLayout takes the else branch, giving the "debian/" prefix.
     */
    private fun getPathToDeb(task: DebianPackageTask): String {
        return when (flatLayout) {
            true -> task.result.name
            else -> "debian/${task.result.name}"
        }
    }

    override fun build(shell: Shell) {
        // With a null layout the task produces no repository files.
        if (flatLayout != null) {
            shell.cd(if(flatLayout == true) "." else "debian")
            // Write a summary of each package with its control data, hash and size.
            val sb = StringBuilder()
            for (task in debianPackageTasks) {
                val deb = task.result
                shell.cp(deb, shell.dir())
                // The control stanza is read from an extended attribute on the .deb, and its
                // absence fails the build.
                val controlFileText = shell.xattr(deb, "control") ?: error("DEB file didn't have the control xattr")
                // The prior entry ends with a newline, so this extra one leaves a blank line
                // between package stanzas.
                if (sb.isNotEmpty()) sb.append('\n')
                sb.append(controlFileText)
                // Filename is relative to the repository root, so it keeps the debian/ prefix even
                // though the shell is already inside that directory.
                sb.append("Filename: " + getPathToDeb(task)).append('\n')
                sb.append("Size: " + Files.size(deb)).append('\n')
                sb.append("SHA256: " + shell.sha256(deb)).append('\n')
            }
            val summaries = sb.toString()
            shell.write("Packages", summaries)
            // Both index files must exist before generateReleaseFile hashes them.
            writeXZ(shell, "Packages", summaries)

            val releaseFile = generateReleaseFile(shell)
            // InRelease carries the Release text with an inline signature.
            shell.write("InRelease", keys.getSigner().clearSign(releaseFile))
        }
    }

    /**
     * Given a CPU architecture and a libc name, returns the path to the .deb file relative to the
     * root of the published files.
     */
    fun pathToDebFor(cpu: String, libcName: String): String {
        // The name comes from release config rather than a built task, so it can be given for any
        // CPU and libc pair.
        val name = releaseConfig.debFileNameFor(cpu, libcName)
        if (flatLayout == true) return name else return "debian/$name"
    }

    private fun writeXZ(shell: Shell, name: String, content: String) {
        val path = shell.div(shell.dir(), "$name.xz")
        val out = XZCompressorOutputStream(Files.newOutputStream(path).buffered())
        // Closing the stream through use finishes the xz data and closes the file.
        out.use {
            it.write(content.toByteArray())
        }
    }

    private fun generateReleaseFile(shell: Shell): String {
        fun hashIt(file: String, algo: String): String {
            val packagesPath = shell.div(shell.dir(), file)
            // Sizes are right-aligned to 17 characters, e.g. 1234 becomes thirteen spaces then
            // "1234".
            val size = Files.size(packagesPath).toString().padStart(17)
            return " ${shell.hash(packagesPath, algo)} $size ${packagesPath.relativeTo(shell.dir())}"
        }

        val fileList = listOf("Packages", "Packages.xz")
        val md5 = fileList.map { hashIt(it, "MD5") }.joinToLines(separator = "\n")
        val sha1 = fileList.map { hashIt(it, "SHA-1") }.joinToLines(separator = "\n")
        val sha256 = fileList.map { hashIt(it, "SHA-256") }.joinToLines(separator = "\n")
        val sha512 = fileList.map { hashIt(it, "SHA-512") }.joinToLines(separator = "\n")

        val text = """
            Architectures: $architectures
            Components: main
            Date: ${Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)}
            Description: Public archive for $siteDisplayName
            Origin: $siteDisplayName
            Suite: ${if (flatLayout == true) "stable" else "debian" }
            """.trimIndent() + '\n' +
                "MD5Sum:" + '\n' +
                md5 +
                "SHA1:" + '\n' +
                sha1 +
                "SHA256:" + '\n' +
                sha256 +
                "SHA512:" + '\n' +
                sha512

        // An unsigned Release file is also kept next to InRelease.
        shell.write("Release", text)
        return text
    }
}
