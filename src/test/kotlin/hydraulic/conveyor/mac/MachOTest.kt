/*
 * Checks that injectMacDylib refuses a load command too big for the space left after a Mach-O
 * header, and leaves the file unchanged when it does.
 */
package hydraulic.conveyor.mac

import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.readBytes
import kotlin.io.path.toPath
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

// src/test/resources/macho/build.sh built `thin-x86_64` with 32 bytes of header padding.
class MachOTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a dylib load command that doesn't fit in the header padding is refused, leaving the file as it was`() {
        // Copied to the temporary directory, so injecting leaves the resource untouched.
        val thin = javaClass.getResource("/macho/thin-x86_64")!!.toURI().toPath().copyTo(dir.resolve("thin"))
        // A command with a 7-byte name fits exactly, a second doesn't.
        injectMacDylib(thin, "a.dylib", true)
        val injected = thin.readBytes()
        val e = assertFailsWith<UserError> { injectMacDylib(thin, "b.dylib", true) }
        // The first command used up all the padding.
        assertContains(e.message!!, "0 bytes free")
        assertContentEquals(injected, thin.readBytes())
    }
}
