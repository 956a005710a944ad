package hydraulic.conveyor.app

import java.io.PrintWriter
import java.io.StringWriter
import java.util.spi.ToolProvider
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.Test

class ConveyorApplicationTest {
    private fun run(vararg args: String): Triple<Int, String, String> {
        val out = StringWriter()
        val err = StringWriter()
        // This runs in-process through the ToolProvider named "conveyor"; the test fails if none
        // is registered.
        val tool = ToolProvider.findFirst("conveyor").orElseThrow()
        val code = tool.run(PrintWriter(out), PrintWriter(err), *args)
        return Triple(code, out.toString(), err.toString())
    }

    @Test
    fun start() {
        val (code, out, _) = run("--version")
        assertEquals(0, code)
        // This is the version text of a development build.
        assertEquals("Hydraulic Conveyor Dev", out.trim())

        val (helpCode, help, _) = run("--help")
        assertEquals(0, helpCode)
        assertContains(help, "make")
        assertContains(help, "--passphrase")

        // An unknown option must give a nonzero exit and a message on the error stream.
        val (badCode, _, badErr) = run("--no-such-option")
        assertNotEquals(0, badCode)
        assertContains(badErr, "Unknown option: '--no-such-option'")
    }
}
