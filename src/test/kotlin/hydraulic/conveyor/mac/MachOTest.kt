package hydraulic.conveyor.mac

import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.utils.error.UserError
import io.kaitai.struct.KaitaiStream
import io.kaitai.struct.RandomAccessFileKaitaiStream
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.readBytes
import kotlin.io.path.toPath
import kotlin.io.path.writeBytes
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

// The executables were built by src/test/resources/macho/build.sh: `fat` holds an x86_64 slice for macOS 10.13.4
// and an arm64 slice for macOS 11, both with 256 bytes of header padding; `thin-x86_64` (macOS 11) has 32.
class MachOTest {
    @TempDir
    lateinit var dir: Path

    private fun testFile(name: String): Path = javaClass.getResource("/macho/$name")!!.toURI().toPath().copyTo(dir.resolve(name))

    private fun <T> readFat(file: Path, body: (List<MachOFat.FatArch>) -> T): T =
        RandomAccessFileKaitaiStream(file.toString()).use { body(MachOFat(it).fatArchs()) }

    private fun readThin(file: Path): MachO = RandomAccessFileKaitaiStream(file.toString()).use { MachO(it) }

    private fun MachO.dylibs() = loadCommands()
        .filter { it.type() == MachO.LoadCommandType.LOAD_DYLIB || it.type() == MachO.LoadCommandType.LOAD_WEAK_DYLIB }
        .map { it.type() to (it.body() as MachO.DylibCommand).name() }

    @Test
    fun `reads the slices of fat and thin files and their minimum macOS versions`() {
        val fat = testFile("fat")
        readFat(fat) { archs ->
            assertEquals(listOf(MachO.CpuType.X86_64, MachO.CpuType.ARM64), archs.map { it.cputype() })
            val x86 = archs[0].`object`()
            assertEquals(MachO.CpuType.X86_64, x86.header().cputype())
            val versionMin = x86.loadCommands().single { it.type() == MachO.LoadCommandType.VERSION_MIN_MACOSX }
            val version = (versionMin.body() as MachO.VersionMinCommand).version()
            assertEquals(listOf(10, 13, 4), listOf(version.major(), version.minor(), version.release()))
            val build = archs[1].`object`().loadCommands().single { it.type() == MachO.LoadCommandType.BUILD_VERSION }
            assertEquals(0x000B0000L, (build.body() as MachO.BuildVersionCommand).minos())
        }

        val thin = testFile("thin-x86_64")
        assertFailsWith<KaitaiStream.ValidationNotEqualError> { readFat(thin) {} }
        assertEquals(MachO.CpuType.X86_64, readThin(thin).header().cputype())

        assertTrue(MacBundle.isMachOFile(fat))
        assertTrue(MacBundle.isMachOFile(thin))
        // A Java class file starts with the fat magic too.
        val classFile = dir.resolve("A.class").apply { writeBytes(byteArrayOf(0xca.toByte(), 0xfe.toByte(), 0xba.toByte(), 0xbe.toByte(), 0, 0, 0, 61)) }
        assertFalse(MacBundle.isMachOFile(classFile))
    }

    @Test
    fun `injects a dylib load command into each slice, or fails when the header has no room`() {
        val fat = testFile("fat")
        val before = readFat(fat) { archs -> archs.map { it.`object`().header().ncmds() } }
        val size = fat.readBytes().size
        injectMacDylib(fat, "@executable_path/../Frameworks/libconveyor.dylib", false)
        assertEquals(size, fat.readBytes().size)
        readFat(fat) { archs ->
            for ((arch, ncmds) in archs.zip(before)) {
                val machO = arch.`object`()
                assertEquals(ncmds + 1, machO.header().ncmds())
                assertEquals(MachO.LoadCommandType.LOAD_DYLIB to "@executable_path/../Frameworks/libconveyor.dylib", machO.dylibs().last())
            }
        }

        // 32 bytes of padding: a command with a 7-byte name fits exactly, a longer one doesn't.
        val thin = testFile("thin-x86_64")
        injectMacDylib(thin, "a.dylib", true)
        assertEquals(listOf(MachO.LoadCommandType.LOAD_WEAK_DYLIB to "a.dylib"), readThin(thin).dylibs())
        val injected = thin.readBytes()
        val e = assertFailsWith<UserError> { injectMacDylib(thin, "b.dylib", true) }
        assertContains(e.message!!, "0 bytes free")
        assertContentEquals(injected, thin.readBytes())
    }
}
