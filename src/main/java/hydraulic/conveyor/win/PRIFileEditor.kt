/*
 * Produces a copy of the resources.pri template, found under the app.dir system property, with the
 * identity name put into one section and every size and offset that depends on that name adjusted.
 * generatePRI works out the size change from the name length. It then streams the file to the
 * output channel in file order: the patched header, copied bytes, the patched table entries, the
 * rebuilt section with a CRC32 over its strings, the remaining bytes and a trailer. Template reads
 * are positional, so only the output position advances, and the steps must run in this order.
 * generatePRI closes the lazily opened template, so a second call would find it closed.
 */
package hydraulic.conveyor.win

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.channels.SeekableByteChannel
import java.nio.channels.WritableByteChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.CRC32
import org.tinylog.kotlin.Logger

class PRIFileEditor(
    private val identityName: String,
    private val output: SeekableByteChannel,
) {
    private val input: FileChannel by lazy {
        System.getProperty("app.dir").let(Path::of).resolve("windows/resources.pri").let { FileChannel.open(it, StandardOpenOption.READ) }
    }

    @Throws(IOException::class)
    private fun copyData(from: Long, to: Long) {
        // Copies the template range [from, to) to the output's current position without moving the
        // input's position.
        input.transferTo(from, to - from, output)
    }

    @Throws(IOException::class)
    private fun instrumentFileHeader(fileSize: Int) {
        val buffer = ByteBuffer.allocate(0x20).order(ByteOrder.LITTLE_ENDIAN)
        input.read(buffer, 0)
        // Only the total file size at offset 0xC changes; the other header bytes are copied as
        // they are.
        buffer.putInt(0xC, fileSize)
        output.write(buffer.flip())
    }

    @Throws(IOException::class)
    private fun instrumentHSchemaTocEntry(hschemaSectionSize: Int) {
        val buffer = ByteBuffer.allocate(0x20).order(ByteOrder.LITTLE_ENDIAN)
        input.read(buffer, 0x60)
        // The entry at 0x60 describes the rebuilt section, so its size field at 0x1C takes the new
        // size.
        buffer.putInt(0x1C, hschemaSectionSize)
        output.write(buffer.flip())
    }

    @Throws(IOException::class)
    private fun instrumentTocEntry(pos: Long, sectionOffsetDelta: Int) {
        val buffer = ByteBuffer.allocate(0x20).order(ByteOrder.LITTLE_ENDIAN)
        input.read(buffer, pos)
        // Sections that come after the rebuilt one move by sectionOffsetDelta, so each entry's
        // offset field at 0x18 is shifted by it.
        buffer.putInt(0x18, buffer.getInt(0x18) + sectionOffsetDelta)
        output.write(buffer.flip())
    }

    @Throws(IOException::class)
    private fun instrumentHschemaSection(hschemaSectionSize: Int, paddingBytes: Int) {
        val buffer = ByteBuffer.allocate(0x4C).order(ByteOrder.LITTLE_ENDIAN)
        input.read(buffer, 0x420)
        buffer.putInt(0x18, hschemaSectionSize)
        val targetString = "ms-appx://$identityName/"
        buffer.putShort(0x22, (targetString.length + 1).toShort())
        buffer.putShort(0x24, (identityName.length + 1).toShort())
        buffer.putInt(0x40, computeChecksum(identityName))
        output.write(buffer.flip())
        output.writeUTF16String(targetString)
        output.writeUTF16String(identityName)

        // 0x53A is where the template's two strings end: 0x46C + (57 + 46) × 2 for a 45-character
        // name.
        input.transferTo(0x53A, 0xDA, output)
        output.write(ByteBuffer.allocate(paddingBytes).apply { repeat(paddingBytes) { put(0) } }.flip())
        // The section ends with a fixed marker followed by its own size.
        output.write(0xDEF5FADE.toInt().toByteBuffer())
        output.write(hschemaSectionSize.toByteBuffer())
    }

    @Throws(IOException::class)
    fun generatePRI() {
        // The identity name is stored twice as UTF-16, so each character changes the size
        // by 4 bytes relative to the name in the template file.
        val nameSizeDelta = (identityName.length - 45) * 4

        // Kotlin's mod is never negative here, and it makes sectionSize + 4 a multiple of 8. For a
        // 47-character name the delta is 8, the padding is 4 and sectionSize is 12.
        val padding = (nameSizeDelta + 4).mod(8)
        val sectionSize = nameSizeDelta + padding
        val hschemaSectionSize = sectionSize + 508
        // At the template's own name length, sectionSize is 4 and this delta is 0, so sections
        // only move by the growth beyond the template's 4 padding bytes.
        val sectionOffsetDelta = sectionSize - 4
        // This equals the copied template bytes up to 0xDA0, shifted by sectionOffsetDelta, plus
        // the 16-byte trailer.
        val fileSize = 0xDAC + sectionSize

        // The template channel is closed once the file is written, or on a failure.
        input.use {
            instrumentFileHeader(fileSize)
            copyData(0x20, 0x60)
            instrumentHSchemaTocEntry(hschemaSectionSize)

            var tocOffset = 0x80L
            // There are 14 entries of 32 bytes from 0x80, which ends at 0x240, where the next copy
            // starts.
            repeat(0xe) {
                instrumentTocEntry(tocOffset, sectionOffsetDelta)
                tocOffset += 32
            }

            copyData(0x240, 0x420)
            instrumentHschemaSection(hschemaSectionSize, padding)
            copyData(0x620, 0xDA0)

            // The file trailer is a marker, the total size and an ASCII tag.
            output.write(0xDEFFFADE.toInt().toByteBuffer())
            output.write(fileSize.toByteBuffer())
            output.writeString("mrm_pri2")
        }
    }

    private fun Int.toByteBuffer() =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(this).flip()

    private fun WritableByteChannel.writeUTF16String(str: String) {
        // Writes the text with a null terminator as UTF-16LE, 2 bytes per character.
        write(ByteBuffer.wrap((str + "\u0000").toByteArray(Charsets.UTF_16LE)))
    }

    private fun WritableByteChannel.writeString(str: String) {
        write(ByteBuffer.wrap(str.toByteArray(Charsets.US_ASCII)))
    }

    /**
     * The CRC32 covers the target string, the name and a fixed sequence of integers and path
     * strings. Integers are fed as 4 little-endian bytes.
     */
    private fun computeChecksum(resourceMapName: String): Int {
        val crc = CRC32()
        crc.updateWithString("ms-appx://$resourceMapName/")
        crc.updateWithString(resourceMapName)
        crc.update(1.toByteBuffer())
        crc.updateWithNull()
        crc.update(1.toByteBuffer())
        crc.update(3.toByteBuffer())
        crc.updateWithString("")
        crc.updateWithString("Files")
        crc.updateWithString("Files/ConveyorMsixResources")
        crc.updateWithNull()
        crc.update(1.toByteBuffer())
        crc.update(3.toByteBuffer())
        crc.updateWithString("Files/ConveyorMsixResources/Square150x150Logo.png")
        crc.updateWithString("Files/ConveyorMsixResources/Square44x44Logo.png")
        crc.updateWithString("Files/ConveyorMsixResources/StoreLogo.png")

        Logger.trace { "CRC: ${crc.value.toString(16)}" }

        // CRC32 yields an unsigned 32-bit value in a Long, and toInt keeps those same bits.
        return crc.value.toInt()
    }

    private fun CRC32.updateWithString(str: String) {
        // The text is lowercased, and the prefix counts bytes including the terminator, so "Files"
        // gives 12.
        val bytes = (str.lowercase() + "\u0000").toByteArray(Charsets.UTF_16LE)
        update(bytes.size.toByteBuffer())
        update(bytes)
    }

    private fun CRC32.updateWithNull() {
        // Feeds eight zero bytes.
        update(0.toByteBuffer())
        update(0.toByteBuffer())
    }
}
