package hydraulic.conveyor.jvm

import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.JVMConfig
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.util.spi.ToolProvider
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JVMLauncherTest {
    @TempDir
    lateinit var dir: Path

    private val gui = JVMConfig.Launcher(ConfigFactory.parseString("main-class = hello.Main"))

    private fun tool(name: String, vararg args: String) = assertEquals(0, ToolProvider.findFirst(name).get().run(System.out, System.err, *args))

    /** The Linux launcher starts the JVM named by its burned-in settings, and launcher.jar runs the app's main class. */
    @Test
    fun launcherRunsTheAppItIsBurnedWith() {
        System.setProperty("app.dir", Path.of("target/app").toAbsolutePath().toString())
        val src = Files.createDirectories(dir.resolve("src/hello"))
        Files.writeString(src.resolve("Main.java"), "package hello; public class Main { public static void main(String[] a) { System.out.println(\"Hello \" + a[0] + System.getProperty(\"x\")); } }")
        tool("javac", "-d", dir.resolve("classes").toString(), src.resolve("Main.java").toString())
        tool("jar", "--create", "--file", dir.resolve("app/hello.jar").also { Files.createDirectories(it.parent) }.toString(), "-C", dir.resolve("classes").toString(), ".")

        val exe = dir.resolve("bin/hello")
        val javaHome = Path.of(System.getProperty("java.home"))
        // The host JVM has no launcher module linked in, so it comes from the module path here.
        JVMLauncher("hello", Machine.current(), gui, false).writeTo(exe, exe.parent.relativize(javaHome.resolve("lib/server/libjvm.so")).toString(), listOf(
            "--module-path=" + Path.of("target/app/launchers/launcher.jar").toAbsolutePath(), "--add-modules=hydraulic.launcher",
            "-Dx=!", "-Dlauncher.main-class=hello.Main", "-Dlauncher.class-path=../app/*.jar"))

        val p = ProcessBuilder(exe.toString(), "world").redirectErrorStream(true).start()
        val output = p.inputStream.readAllBytes().decodeToString()
        assertEquals(0, p.waitFor(), output)
        assertEquals("Hello world!", output.trim())

        assertFailsWith<UserError> {
            JVMLauncher("big", Machine.current(), gui, false).writeTo(dir.resolve("bin/big"), "lib", listOf("-Dx=" + "x".repeat(20000)))
        }
    }
}
