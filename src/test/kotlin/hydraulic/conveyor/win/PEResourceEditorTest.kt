/*
 * Tests PEResourceEditor on real Windows executables. Each test compiles a tiny C program with the
 * mingw-w64 cross tools and edits it in place through a read-write FileChannel. The results are
 * checked only with windres, objdump and nm, never through the editor itself. `ico` builds icon
 * files, `resources` parses windres's `.res` dump into a map and `relocations` extracts objdump's
 * relocation listing. One test rewrites several resources and follows the relocations as they
 * move. The other checks that an unstripped executable keeps its symbols and debug sections.
 */
package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import kotlin.io.path.div
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Edits PE files built by Debian's mingw-w64 and reads them back with its windres and objdump. */
class PEResourceEditorTest {
    /**
     * Every tool runs with this directory as its working directory, so relative names like "a.rc"
     * resolve here.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * The 9000-character comment pads the manifest so that the resources outgrow their section and
     * force the relocations to move.
     */
    private val manifest = "<assembly xmlns=\"urn:schemas-microsoft-com:asm.v1\" manifestVersion=\"1.0\"><!--${"x".repeat(9000)}--></assembly>"
    /**
     * Only the first byte looks like a PNG signature; the tests compare bytes exactly, so the two
     * images only need to differ.
     */
    private val png16 = "\u0089PNG sixteen".toByteArray()
    private val png32 = "\u0089PNG thirty-two!".toByteArray()

    private fun run(vararg command: String): String {
        // Merging stderr into stdout puts all tool output into the failure message.
        val process = ProcessBuilder(*command).directory(dir.toFile()).redirectErrorStream(true).start()
        // Output is read to the end before waitFor, so the process cannot stall on a full pipe.
        val output = process.inputStream.readAllBytes().decodeToString()
        assertEquals(0, process.waitFor(), output)
        return output
    }

    private fun ico(vararg images: ByteArray): ByteArray {
        // An ICO file is a 6-byte header, then a 16-byte entry per image, then the data; with two
        // images the data starts at 6 + 32 = 38.
        val ico = ByteBuffer.allocate(6 + 16 * images.size + images.sumOf { it.size }).order(LITTLE_ENDIAN)
        // Reserved 0, type 1 (icon), then the image count.
        ico.putShort(0).putShort(1).putShort(images.size.toShort())
        var offset = 6 + 16 * images.size
        images.forEachIndexed { i, image ->
            ico.put((16 shl i).toByte()).put((16 shl i).toByte()).putShort(0).putShort(1).putShort(32).putInt(image.size).putInt(offset)
            offset += image.size
        }
        images.forEach { ico.put(it) }
        return ico.array()
    }

    private fun exe(rc: String): Path {
        (dir / "a.c").writeText("int main() { return 0; }\n")
        (dir / "a.rc").writeText(rc)
        run("x86_64-w64-mingw32-windres", "a.rc", "-O", "coff", "-o", "a.res")
        // -s strips the symbols, unlike the unstripped executable in the second test.
        run("x86_64-w64-mingw32-gcc", "-O2", "-s", "a.c", "a.res", "-o", "a.exe")
        return dir / "a.exe"
    }

    private fun edit(exe: Path, changes: PEResourceEditor.() -> Unit) =
        FileChannel.open(exe, READ, WRITE).use { PEResourceEditor.loadFrom(it).apply(changes).saveTo(it) }

    /** The resources as windres extracts them, by "type/name" (numbers in decimal). */
    private fun resources(exe: Path): Map<String, ByteArray> {
        run("x86_64-w64-mingw32-windres", "-J", "coff", "-i", exe.toString(), "-O", "res", "-o", "out.res")
        val res = ByteBuffer.wrap((dir / "out.res").readBytes()).order(LITTLE_ENDIAN)
        // A type or name is either 0xFFFF followed by a numeric ID, or a zero-terminated UTF-16LE
        // string.
        fun key(): String = if (res.getShort(res.position()) == (-1).toShort()) {
            res.getShort(); (res.getShort().toInt() and 0xFFFF).toString()
        } else buildString { while (true) { val c = res.getChar(); if (c == '\u0000') break; append(c) } }
        val result = LinkedHashMap<String, ByteArray>()
        // Each entry starts with its data size and header size, so fewer than 8 bytes left means
        // no further entry.
        while (res.remaining() >= 8) {
            val start = res.position()
            val size = res.getInt()
            val headerSize = res.getInt()
            val name = key() + "/" + key()
            // Jumping by the header size skips the remaining header fields without parsing them.
            res.position(start + headerSize)
            // Entries without data, such as the empty one a `.res` file starts with, are left out.
            if (size > 0) result[name] = ByteArray(size).also { res.get(it) }
            // Rounds up to the next multiple of 4, e.g. position 45 becomes 48.
            res.position((res.position() + 3) and 3.inv())
        }
        return result
    }

    private fun relocations(exe: Path) = run("x86_64-w64-mingw32-objdump", "-p", exe.toString()).substringAfter("PE File Base Relocations").substringBefore("Resource Directory section")

    @Test
    fun `rewrites manifest, icons and PNGs, moving the relocations when the resources outgrow their section`() {
        Files.write(dir / "old.ico", ico(png16))
        (dir / "p0.bin").writeBytes(byteArrayOf(1, 2, 3))
        (dir / "p1.bin").writeBytes(byteArrayOf(4, 5, 6))
        // The script gives icon 1, version info 1, and PNG resources 0 and 1 of a custom string
        // type.
        val exe = exe("1 ICON \"old.ico\"\n1 VERSIONINFO\nFILEVERSION 1,0,0,0\nBEGIN\nEND\n0 PNG \"p0.bin\"\n1 PNG \"p1.bin\"\n")
        val relocationsBefore = relocations(exe)
        // The full dump is kept so that the relocation directory's address can be compared
        // afterwards.
        val objdumpBefore = run("x86_64-w64-mingw32-objdump", "-p", exe.toString())

        edit(exe) {
            assertEquals(1, icons.size)
            assertEquals(1, firstIconID)
            setManifest(manifest)
            setIcons(listOf(ByteBuffer.wrap(ico(png16, png32))))
            removeResource("Version")
            replaceResource("PNG", 1, ByteBuffer.wrap(byteArrayOf(7, 8)))
        }

        val resources = resources(exe)
        // 3, 14 and 24 are the standard icon, icon-group and manifest types; version info (16) is
        // gone.
        assertEquals(setOf("PNG/0", "PNG/1", "3/1", "3/2", "14/1", "24/1"), resources.keys)
        assertContentEquals(manifest.toByteArray(), resources["24/1"])
        assertContentEquals(png16, resources["3/1"])
        assertContentEquals(png32, resources["3/2"])
        assertContentEquals(byteArrayOf(7, 8), resources["PNG/1"])
        assertContentEquals(byteArrayOf(1, 2, 3), resources["PNG/0"])
        // The group lists both images under their new IDs.
        val group = ByteBuffer.wrap(resources["14/1"]!!).order(LITTLE_ENDIAN)
        // The group's count is at offset 4. Its 14-byte entries start at 6 and hold their ID at
        // offset 12, so the two IDs sit at 18 and 32.
        assertEquals(listOf(2, 1, 2), listOf(group.getShort(4).toInt(), group.getShort(6 + 12).toInt(), group.getShort(20 + 12).toInt()))
        // Offset 20 is the second entry's width byte, which must be 32.
        assertEquals(32, group.get(20).toInt())
        // The resources grew past the next section, so the relocations moved and still read back the same.
        val directory = Regex("Entry 5 0*([0-9a-f]+) 0+80 Base Relocation Directory \\[\\.reloc]")
        assertEquals("c000", directory.find(objdumpBefore)!!.groupValues[1])
        assertEquals("e000", directory.find(run("x86_64-w64-mingw32-objdump", "-p", exe.toString()))!!.groupValues[1])
        // The relocation blocks must list the same entries at their new place.
        assertEquals(relocationsBefore, relocations(exe))
    }

    @Test
    fun `keeps the symbols and section names of an unstripped EXE given its first resources`() {
        (dir / "a.c").writeText("int main() { return 0; }\n")
        // With -g and no -s, the symbols and debug sections are kept, and with no .rc file the
        // executable has no resources yet.
        run("x86_64-w64-mingw32-gcc", "-g", "a.c", "-o", "a.exe")
        edit(dir / "a.exe") { setManifest(manifest) }
        // Finding main as a text symbol shows the symbol table survived the edit.
        assertContains(run("x86_64-w64-mingw32-nm", "a.exe"), " T main\n")
        assertContains(run("x86_64-w64-mingw32-objdump", "-h", "a.exe"), " .debug_info ")
    }
}
