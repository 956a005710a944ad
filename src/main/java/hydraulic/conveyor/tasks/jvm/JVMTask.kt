/*
 * Produces the runtime JDK for one machine by either running a jlink step or passing the imported
 * JDK through unchanged. The useJLink check drives every override: build, getPathToGet, loadFrom,
 * cacheKey and getVersion each switch between the link component and the imported JDK. The lazy
 * module list and module path set, together with the jlink flags, describe what gets linked. When
 * the processed-jars dependency is summarized, the set of linked modules is listed with their
 * fingerprints.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.error.UserError

import java.nio.file.Path

import kotlin.io.path.name

import org.tinylog.kotlin.Logger

/** Task that takes a JDK (well, a description of one) and creates the runtime image. */
@MachineScope
class JVMTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    linkerJDK: LinkerJDKTask,
    private val jdkInputs: JDKInputsTask,
    machine: Machine,
    internal val processedJarsTask: ProcessedJarsTask) :

    CachedBuildTask<JDK>(build, version = 9) {

    /**
     * Computed once on first use and shared by the --limit-modules flag and the filter on explicit
     * modules below.
     */
    private val moduleNamesToLinkIn: List<String> by lazy { createModuleNamesToLinkIn(appConfig, this) }

    /**
     * Always contains the launcher JAR, the JDK's jmods folder and the control JAR. It also
     * includes each explicit processed module whose name appears in moduleNamesToLinkIn. First
     * access needs a detected JDK with a non-null path.
     */
    val modulePathsToLinkIn: Set<Path> by lazy {
        val (launcherJar, controlJar) = launcherAndControlJARs
        moduleNamesToLinkIn.let {
            processedJarsTask.result.explicitModules.mapNotNull { if (it.moduleName in moduleNamesToLinkIn) it.path else null }
        }.let {
            setOf(launcherJar, jdk.path!!.resolve("jmods"), controlJar) + it
        }
    }
    private val linkJVMComponent: LinkJVMComponent by lazy { createLinkJVMComponent(appConfig, linkerJDK, machine, this) }

    /**
     * Throws a UserError with this message whenever the inputs task detected no JDK.
     */
    internal val jdk: JDK
        get() = UserError.verifyNotNull(
            jdkInputs.detectedJDK,
            "No JDK was imported, so cannot link."
        )

    internal val jlinkFlags: List<String>
        get() {
            // ALL-MODULE-PATH adds every module found on the path, and --limit-modules then trims
            // that set down to the computed names.
            return listOf(
                "--strip-native-commands", // Strip away bin/ folder.
                "--no-man-pages", // Strip away man pages folder.
                "--no-header-files", // Strip away header files folder.
                "--compress=1",
                "--add-modules", "ALL-MODULE-PATH",
                "--limit-modules", moduleNamesToLinkIn.joinToString(",")
            )
        }

    val launcherAndControlJARs: Pair<Path, Path>
        get() {
            // Re-read from the app.dir system property on every access.
            val launchersDir = Path.of(System.getProperty("app.dir")).resolve("launchers")
            val launcherJAR = launchersDir.resolve("launcher.jar")
            val controlJAR = launchersDir.resolve("control.jar")
            return launcherJAR to controlJAR
        }

    val useJLink: Boolean
        get() {
            // False when the JDK reports no modules for linking, and the imported JDK is then used
            // as-is.
            return jdk.modulesForLinking.isNotEmpty()
        }

    override fun build(shell: Shell) {
        if (useJLink) {
            Logger.trace { buildWithJLinkTrace() }
            try {
                linkJVMComponent.build(shell)
            } catch (e: Throwable) {
                // Only LinkException is turned into a UserError. Other throwables propagate
                // unchanged.
                if (e is UserError)
                    throw e
                else if (e is LinkJVMComponent.LinkException)
                    throw UserError(e)
                else
                    throw e
            }
        } else {
            // Nothing is built here, because the cache overrides below hand back the imported JDK
            // directly.
            Logger.trace { buildWithoutJLinkTrace() }
        }
    }

    override fun getPathToGet(): Path {
        // If we're not linking anything then get the input path straight out of the import task.
        return if (useJLink) super.getPathToGet() else jdk.pathToGet
    }

    override fun loadFrom(cacheEntry: Path): JDK {
        return if (useJLink) linkJVMComponent.loadFrom(cacheEntry) else jdk
    }

    override val cacheKey: String
        get() {
            // In the unlinked case the key embeds the JDK's string form.
            return if (useJLink) linkJVMComponent.cacheKey else {
                "Using unlinked JDK from inputs.\n$jdk"
            }
        }

    override fun getVersion(): Int {
        // Adding the link component's version means a change there also changes this task's
        // version.
        return super.getVersion() + if (useJLink) linkJVMComponent.version else 0
    }

    override fun summarizeDependency(dependency: Summarizable): String {
        return when (dependency) {
            processedJarsTask -> summarizeRepackedJars()
            else -> super.summarizeDependency(dependency)
        }
    }

    private fun summarizeRepackedJars(): String {
        val reqs = processedJarsTask.result.requiredJDKModules?.joinToString() ?: "<detection not requested>"
        // Hashing runs in parallel, and sorting afterwards keeps the summary order stable whatever
        // order the hashes finish in.
        val modules = Shell.at(Path.of(".")).use { shell ->
            modulePathsToLinkIn.safeParallelStream().map { "${it.name} [${shell.hash(it, "fingerprint")}]" }.toList().sorted().joinToString()
        }

        return "Required: $reqs\nExplicit: $modules"
    }
}
