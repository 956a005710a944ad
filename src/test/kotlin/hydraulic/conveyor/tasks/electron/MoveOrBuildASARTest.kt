/*
 * Checks that moveOrBuildASAR, given a resources directory that already holds app/app.asar and its
 * unpacked folder, moves both up into resources and removes the emptied app directory. The
 * BuildContext is a minimal object. It has a cache in a fresh temporary directory and treats every
 * task as available. No task can be found by name, and dir is the origin directory.
 */
package hydraulic.conveyor.tasks.electron

import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MoveOrBuildASARTest {
    @TempDir
    lateinit var dir: Path

    private val build = object : BuildContext {
        override val cache = DiskCache(Files.createTempDirectory("cache"))
        override fun isAvailable(task: BuildTask) = true
        // Lookup by name isn't expected on this path: taskByName throws, and taskByNameOrNull
        // returns null.
        override fun taskByName(name: String) = throw IllegalArgumentException(name)
        override fun taskByNameOrNull(name: String): BuildTask? = null
        override fun getConfigOriginPathPrefixToken() = ""
        override fun getOriginDirectory(): Path = dir
        override fun getBuildToolName() = "test"
    }

    /** An app that ships its own app.asar keeps it: it is moved into place and the emptied app directory goes. */
    @Test
    fun prebuiltASARIsMoved() {
        Files.createDirectories(dir.resolve("resources/app/app.asar.unpacked"))
        Files.writeString(dir.resolve("resources/app/app.asar"), "asar")
        // Only the download base URL is set, because nothing else in the Electron config is read
        // when a prebuilt asar is moved.
        val config = ElectronConfig(ConfigFactory.parseString("download-base-url = \"https://example.com/\""))
        Shell.at(dir).use { moveOrBuildASAR(it, build, config, "resources") }
        assertEquals("asar", Files.readString(dir.resolve("resources/app.asar")))
        assertTrue(Files.isDirectory(dir.resolve("resources/app.asar.unpacked")))
        assertFalse(Files.exists(dir.resolve("resources/app")))
    }
}
