package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import io.kaitai.struct.KaitaiStream
import io.kaitai.struct.RandomAccessFileKaitaiStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

/**
 * The offset of a PE file's "PE\0\0" signature, read from e_lfanew at 0x3C of the DOS header, or null when [path] isn't
 * a PE file. The header is read through [Files], so paths inside a JAR's file system work too.
 */
private fun peHeaderOffset(path: Path): Pair<Int, ByteBuffer>? {
    if (!Files.isRegularFile(path)) return null
    // Only the first 4096 bytes are read. A PE signature beyond them makes the file count as not
    // PE.
    val bytes = Files.newInputStream(path).use { it.readNBytes(4096) }
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // At least 0x40 bytes are needed so that e_lfanew at 0x3C can be read.
    if (bytes.size < 0x40 || bytes[0] != 'M'.code.toByte() || bytes[1] != 'Z'.code.toByte()) return null
    val offset = buf.getInt(0x3C)
    // The +6 keeps the 2-byte Machine field after the 4-byte signature inside the buffer.
    // 0x00004550 is "PE\0\0" read little-endian.
    if (offset < 0 || offset + 6 > bytes.size || buf.getInt(offset) != 0x00004550) return null
    return offset to buf
}

/** Whether this is a Windows PE binary (EXE, DLL ...): an MZ header whose e_lfanew points at a PE signature. */
fun Path.isFileAWindowsPEBinary(): Boolean = peHeaderOffset(this) != null

/** The CPU a PE binary's COFF header names, or UNKNOWN for other CPUs and for files that aren't PE binaries. */
fun cpuArchitectureFromPE(path: Path): CPUArchitecture {
    val (offset, buf) = peHeaderOffset(path) ?: return CPUArchitectures.UNKNOWN
    // Machine is masked to unsigned because values such as 0x8664 are negative as a signed short.
    return when (buf.getShort(offset + 4).toInt() and 0xFFFF) {
        0x8664 -> CPUArchitectures.AMD64
        0xAA64 -> CPUArchitectures.AARCH64
        0x014C -> CPUArchitectures.X86
        0x01C4 -> CPUArchitectures.ARM7
        else -> CPUArchitectures.UNKNOWN
    }
}

/** The CPUs of a Mach-O file: each slice's of a universal (fat) file, or the single one of a thin file. */
fun cpuArchitecturesFromMachO(path: Path): Set<CPUArchitecture> {
    // The fat parse is tried first. A file that is neither fat nor thin Mach-O throws out of the
    // second parse.
    val cpuTypes = try {
        RandomAccessFileKaitaiStream(path.toString()).use { s -> MachOFat(s).fatArchs().map { it.cputype() } }
    } catch (e: KaitaiStream.ValidationNotEqualError) {
        // Not a fat file.
        RandomAccessFileKaitaiStream(path.toString()).use { s -> listOf(MachO(s).header().cputype()) }
    }
    // Null and unmapped CPU types become UNKNOWN, and duplicate slices collapse in the set.
    return cpuTypes.map {
        when (it) {
            MachO.CpuType.X86_64 -> CPUArchitectures.AMD64
            MachO.CpuType.ARM64 -> CPUArchitectures.AARCH64
            MachO.CpuType.X86 -> CPUArchitectures.X86
            MachO.CpuType.ARM -> CPUArchitectures.ARM7
            else -> CPUArchitectures.UNKNOWN
        }
    }.toSet()
}
