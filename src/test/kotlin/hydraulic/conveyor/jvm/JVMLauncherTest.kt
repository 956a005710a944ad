/*
 * Checks that JVMLauncher.writeTo refuses, with a UserError, JVM options too big for the launcher
 * binary.
 */
package hydraulic.conveyor.jvm

import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.JVMConfig
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JVMLauncherTest {
    @TempDir
    lateinit var dir: Path

    /** Settings too big for the launcher's burned-in block are refused (MachineScopeTest runs a launcher that fits). */
    @Test
    fun settingsTooBigForTheLauncher() {
        System.setProperty("app.dir", Path.of("target/app").toAbsolutePath().toString())
        val gui = JVMConfig.Launcher(ConfigFactory.parseString("main-class = hello.Main"))
        assertFailsWith<UserError> {
            // One 20000-character option is enough to exceed the space; the GUI launcher config
            // sets only a main class.
            JVMLauncher("big", Machine.current(), gui, false).writeTo(dir.resolve("bin/big"), "lib", listOf("-Dx=" + "x".repeat(20000)))
        }
    }
}
