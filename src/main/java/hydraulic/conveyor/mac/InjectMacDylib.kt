package hydraulic.conveyor.mac

import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.utils.error.UserError

import io.kaitai.struct.KaitaiStream
import io.kaitai.struct.RandomAccessFileKaitaiStream

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlin.io.path.absolutePathString

/** Section types whose contents take no room in the file. */
private val ZERO_FILL_SECTION_TYPES = setOf(0x1L, 0xcL, 0x12L)

/**
 * Makes every slice of the thin or fat Mach-O file [exe] load the dylib whose install name is [dylibPath]: an
 * LC_LOAD_WEAK_DYLIB command if [weak], else LC_LOAD_DYLIB. The command is appended to the load commands, in the
 * padding that the linker leaves before the first section, so nothing else in the file moves and the ordinals of the
 * dylibs already linked stay the same. If a slice has no room for it, nothing is written and a [UserError] says so.
 */
fun injectMacDylib(exe: Path, dylibPath: String, weak: Boolean) {
    // Every slice is checked before anything is written, so a slice without room leaves the file
    // untouched.
    val writes = RandomAccessFileKaitaiStream(exe.absolutePathString()).use { io ->
        val slices = try {
            // A thin file fails the fat magic check and is parsed again as a single Mach-O at
            // offset 0.
            MachOFat(io).fatArchs().map { it.ofsObject() to it.`object`() }
        } catch (e: KaitaiStream.ValidationNotEqualError) {
            io.seek(0)
            // The failed fat parse has moved the stream, so it is rewound first.
            listOf(0L to MachO(io))
        }
        slices.flatMap { (offset, machO) -> dylibCommandWrites(exe, offset, machO, dylibPath, weak) }
    }
    // WRITE without TRUNCATE only overwrites bytes in place; the file keeps its length.
    FileChannel.open(exe, StandardOpenOption.WRITE).use { channel ->
        for ((position, bytes) in writes)
            channel.write(ByteBuffer.wrap(bytes), position)
    }
}

/** The two writes that add the command to the slice at [offset]: the new command and the header's updated counts. */
private fun dylibCommandWrites(exe: Path, offset: Long, machO: MachO, dylibPath: String, weak: Boolean): List<Pair<Long, ByteArray>> {
    val header = machO.header()
    // The 64-bit header is 4 bytes longer because of its reserved field.
    val commandsEnd = (if (machO.is64()) 32 else 28) + header.sizeofcmds()
    val segments = machO.loadCommands().mapNotNull { it.body() as? MachO.SegmentCommand }
    // The segment holding the header usually starts at file offset 0 and is skipped. Zero-fill
    // sections and sections at offset 0 have no bytes in the file, so they don't limit the free
    // space.
    val firstData = segments.flatMap { segment ->
        val sections = segment.sections().filter { it.offset() != 0L && (it.flags() and 0xff) !in ZERO_FILL_SECTION_TYPES }
        sections.map { it.offset() } + listOfNotNull(segment.fileoff().takeIf { it != 0L && segment.filesize() != 0L })
    }.minOrNull() ?: throw UserError("${exe.fileName} has no segments, so no load command can be added to it.")

    val name = dylibPath.toByteArray()
    val alignment = if (machO.is64()) 8 else 4
    // Command header (24 bytes), the name and its terminating zero, rounded up to the alignment.
    val commandSize = (24 + name.size + 1 + alignment - 1) / alignment * alignment
    val room = firstData - commandsEnd
    if (commandSize > room)
        throw UserError("Can't make ${exe.fileName} load $dylibPath: its Mach-O header has $room bytes free after the " +
                "load commands and $commandSize are needed. Link it with more header padding, e.g. with " +
                "`-headerpad_max_install_names` or `-headerpad 0x1000` passed to the linker.")

    val order = if (machO.isLe()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
    val type = if (weak) MachO.LoadCommandType.LOAD_WEAK_DYLIB else MachO.LoadCommandType.LOAD_DYLIB
    // allocate zero-fills the buffer, which supplies the name's terminating zero and the padding.
    val command = ByteBuffer.allocate(commandSize).order(order)
        .putInt(type.id().toInt())
        .putInt(commandSize)
        .putInt(24)  // name offset
        .putInt(2)  // timestamp
        .putInt(0)  // current version
        .putInt(0)  // compatibility version: any
        .put(name)
    // The count and size are replaced in place.
    val counts = ByteBuffer.allocate(8).order(order)
        .putInt((header.ncmds() + 1).toInt())
        .putInt((header.sizeofcmds() + commandSize).toInt())
    // ncmds and sizeofcmds follow magic, cputype, cpusubtype and filetype.
    return listOf(offset + commandsEnd to command.array(), offset + 16 to counts.array())
}
