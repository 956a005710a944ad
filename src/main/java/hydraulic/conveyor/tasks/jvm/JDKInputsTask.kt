package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * The JDK the app runs on for [machine], imported from the app.jvm inputs (app.jvm.inputs, app.jvm.<os>.inputs,
 * app.jvm.<os>.<cpu>.inputs). With none the task is disabled, and the app is not a JVM app on that machine.
 */
@MachineScope
class JDKInputsTask(build: ConveyorBuildContext, val machine: Machine, private val appConfig: AppConfig) : ConveyorLayoutTreeTask(build, 1) {
    /**
     * Missing inputs count as empty, which disables the task (see getTaskUnavailability).
     */
    private val inputs get() = appConfig.jvm.inputsFor(machine).orEmpty()

    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        BuildTask.DisabledByConfiguration("app.jvm.inputs", "No JDK is imported for $machine: the app.jvm inputs are empty.").takeIf { inputs.isEmpty() }

    override fun calculateImports() = importFromInputDefinitions(inputs)

    /** The JDK found in the imported files (see [detectJDK]), or null when they hold none. */
    val detectedJDK: JDK? by lazy { detectJDK(result) }
}

/**
 * The JDK at [root]: its Java home is [root], root's Contents/Home (a macOS JDK bundle), or either of these inside the
 * one directory [root] holds (an unpacked JDK archive), whichever has the JDK's `release` file. Its version is the
 * release file's JAVA_VERSION, and the modules it can link are those in its jmods directory. Null when there's no JDK.
 */
internal fun detectJDK(root: Path): JDK? {
    // This applies only when root holds exactly one entry and it is a directory, as when an
    // archive unpacks to a single folder such as jdk-21.
    val single = if (root.isDirectory()) root.listDirectoryEntries().singleOrNull()?.takeIf { it.isDirectory() } else null
    // The candidates are tried in order: root, root/Contents/Home, single, single/Contents/Home.
    // The first with a regular `release` file wins.
    val home = listOfNotNull(root, single).flatMap { listOf(it, it.resolve("Contents/Home")) }
        .firstOrNull { it.resolve("release").isRegularFile() } ?: return null
    val release = Properties().apply { Files.newBufferedReader(home.resolve("release")).use { load(it) } }
    // The release file quotes the value, e.g. JAVA_VERSION="21.0.2" gives 21.0.2. With no
    // JAVA_VERSION there is no JDK.
    val version = release.getProperty("JAVA_VERSION")?.trim('"') ?: return null
    val jmods = home.resolve("jmods")
    // With no jmods directory the list is empty, and DevJDKTask then refuses to link. The names
    // are sorted so their order doesn't depend on the file system.
    val modules = if (jmods.isDirectory()) jmods.listDirectoryEntries("*.jmod").map { it.name.removeSuffix(".jmod") }.sorted() else emptyList()
    return JDK(home, Runtime.Version.parse(version), modules)
}
