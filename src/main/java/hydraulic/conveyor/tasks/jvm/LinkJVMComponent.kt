package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.jvm.JDK
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Makes a runtime image of [targetJDK] for [machine] with [linker]'s jlink: the modules on [modulePath], chosen and
 * shaped by the jlink [flags], laid out at the top of the cache entry.
 */
class LinkJVMComponent(
    private val linker: JDK,
    private val targetJDK: JDK,
    private val machine: Machine,
    private val modulePath: Collection<Path>,
    private val flags: List<String>
) {
    /** Failure of jlink itself: the tasks report it to the user. */
    class LinkException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * This is added to the owning task's version. Bump it when the linked output changes, so
     * cached images are rebuilt.
     */
    val version: Int get() = 1

    /**
     * The key covers the linker's Java version, the target JDK, the module path by file name, and
     * the flags in order.
     */
    val cacheKey: String
        get() = """
            Linking a JVM for $machine with jlink from the JDK ${linker.javaVersion}.
            Target: $targetJDK
            Module path: ${modulePath.joinToString { it.name }}
            Flags: ${flags.joinToString(" ")}
        """.trimIndent()

    fun build(shell: Shell) {
        // The image is made in a subdirectory of the cache entry, then lifted to its top.
        val image = shell.path("image")
        try {
            // jlink runs on this machine, so the module path uses this machine's separator.
            shell.command(linker.path!!.resolve("bin/jlink").toString(), "--module-path", modulePath.joinToString(File.pathSeparator), *flags.toTypedArray(), "--output", image.toString())
        } catch (e: SubprocessFailed) {
            throw LinkException("jlink could not link a JVM for $machine:\n${e.message}", e)
        }
        // jlink wants a new output directory, so the image is made beside its place and moved to the top.
        for (entry in image.listDirectoryEntries()) Files.move(entry, shell.dir().resolve(entry.name))
        // The image directory is empty once its entries are moved, so the delete doesn't fail.
        Files.delete(image)
    }

    /**
     * A linked image has no jmods, so the JDK loaded from it lists no modules to link.
     */
    fun loadFrom(cacheEntry: Path): JDK = JDK(cacheEntry, targetJDK.javaVersion, emptyList())
}

/**
 * The app's jlinkFlags are appended after the task's own.
 */
fun createLinkJVMComponent(appConfig: AppConfig, linkerJDK: LinkerJDKTask, machine: Machine, task: JVMTask): LinkJVMComponent =
    LinkJVMComponent(linkerJDK.result, task.jdk, machine, task.modulePathsToLinkIn, task.jlinkFlags + appConfig.jvm.jlinkFlags)

/**
 * The module names jlink links into the app's runtime: the launcher's modules, then the JDK modules the app needs, and
 * the app's own explicit modules named in app.jvm.modules (see [moduleNamesToLinkIn]).
 */
fun createModuleNamesToLinkIn(appConfig: AppConfig, task: JVMTask): List<String> =
    listOf("hydraulic.launcher", "hydraulic.control") + moduleNamesToLinkIn(appConfig, task.jdk, task.processedJarsTask.result)

/**
 * The names in app.jvm.modules, less "detect" and those marked "-name" (which are left out), added to the JDK modules
 * the scan of the JARs found when it ran ("detect"). With neither a scan nor a name, every module of [jdk] is taken.
 */
internal fun moduleNamesToLinkIn(appConfig: AppConfig, jdk: JDK, jars: ProcessedJarsTask.JarInfo): List<String> {
    // For example, requested [detect, javafx.controls, -java.sql] with the scan finding
    // [java.base, java.sql] gives [java.base, javafx.controls].
    val requested = appConfig.jvm.modules
    val named = requested.filter { !it.startsWith("-") && it != "detect" }
    val excluded = requested.filter { it.startsWith("-") }.map { it.removePrefix("-") }.toSet()
    // Without a scan, only the named modules are taken when there are any.
    val base = jars.requiredJDKModules ?: if (named.isEmpty()) jdk.modulesForLinking else emptyList()
    // Exclusions apply to scanned and named modules alike. The result is deduplicated and sorted,
    // so it is stable in cache keys.
    return (base + named).filter { it !in excluded }.distinct().sorted()
}

internal fun JVMTask.buildWithJLinkTrace(): String =
    "Linking modules ${jlinkFlags.joinToString(" ")} from ${modulePathsToLinkIn.joinToString()}"

internal fun JVMTask.buildWithoutJLinkTrace(): String =
    "The imported JDK has no jmods to link, so it is used as it is: $jdk"

/** Where the native libraries extracted from the JARs in [jarsDir] go, in a directory per machine. */
fun nativeLibsDir(jarsDir: Path): Path = jarsDir.resolve("natives")
