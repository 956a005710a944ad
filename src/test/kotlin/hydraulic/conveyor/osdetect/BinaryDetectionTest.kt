/*
 * Checks the ELF, PE and Mach-O readers: the CPU architecture each reports, the Unix flavour of
 * ELF files, and that the readers reject binaries of the other formats. Some binaries come from
 * the build's launcher directory and the repository's Mach-O resources; others are compiled into
 * the temporary directory by gcc.
 */
package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitectures
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Reads the native binaries the build makes (target/app/launchers) and small ones made here with gcc. */
class BinaryDetectionTest {
    @TempDir
    lateinit var dir: Path

    private val launchers = Path.of("target/app/launchers")

    private fun gcc(vararg args: String) {
        // Runs gcc in the temporary directory, so relative output names land there, and fails the
        // test on a nonzero exit.
        val p = ProcessBuilder(listOf("gcc") + args).directory(dir.toFile()).inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    @Test
    fun elfCPUAndCLibrary() {
        val amd64 = ElfDetector(launchers.resolve("linux/amd64/launcher"))
        assertEquals(CPUArchitectures.AMD64, amd64.architecture)
        assertEquals("linux", amd64.unixFlavor)
        // forFile returns null, not a detector, for a file that isn't ELF.
        assertEquals(CPUArchitectures.AARCH64, ElfDetector.forFile(launchers.resolve("linux/aarch64/launcher"))!!.architecture)

        // A library that needs musl's libc is for musl Linux machines.
        Files.writeString(dir.resolve("x.c"), "int x(void) { return 1; }")
        gcc("-shared", "-fPIC", "-o", "libc.musl-test.so.1", "-Wl,-soname,libc.musl-test.so.1", "x.c")
        // --no-as-needed keeps the dependency on the fake musl libc even though x.c uses nothing
        // from it, so the detector can see it.
        gcc("-shared", "-fPIC", "-o", "libjni.so", "x.c", "-Wl,--no-as-needed", "-L.", "-l:libc.musl-test.so.1")
        assertEquals("linux-muslc", ElfDetector(dir.resolve("libjni.so")).unixFlavor)

        // Other files, PE and Mach-O binaries included, aren't ELF.
        assertFalse(ElfDetector.isElf(dir.resolve("x.c")))
        assertNull(ElfDetector.forFile(launchers.resolve("windows/amd64/launcher.exe")))
        assertNull(ElfDetector.forFile(Path.of("src/test/resources/macho/fat")))
    }

    @Test
    fun peBinaries() {
        assertTrue(launchers.resolve("windows/amd64/launcher.exe").isFileAWindowsPEBinary())
        assertEquals(CPUArchitectures.AMD64, cpuArchitectureFromPE(launchers.resolve("windows/amd64/launcher.exe")))
        assertEquals(CPUArchitectures.AARCH64, cpuArchitectureFromPE(launchers.resolve("windows/aarch64/launcher.exe")))
        // A file that starts with MZ but has no PE header isn't one.
        val fake = Files.write(dir.resolve("fake.exe"), "MZ".toByteArray() + ByteArray(200))
        assertFalse(fake.isFileAWindowsPEBinary())
        // Without a PE header the architecture is UNKNOWN rather than an exception.
        assertEquals(CPUArchitectures.UNKNOWN, cpuArchitectureFromPE(fake))
        assertFalse(launchers.resolve("linux/amd64/launcher").isFileAWindowsPEBinary())
    }

    @Test
    fun machOArchitectures() {
        // The fat file holds both slices; the thin one holds only x86_64.
        assertEquals(setOf(CPUArchitectures.AMD64, CPUArchitectures.AARCH64), cpuArchitecturesFromMachO(Path.of("src/test/resources/macho/fat")))
        assertEquals(setOf(CPUArchitectures.AMD64), cpuArchitecturesFromMachO(Path.of("src/test/resources/macho/thin-x86_64")))
    }
}
