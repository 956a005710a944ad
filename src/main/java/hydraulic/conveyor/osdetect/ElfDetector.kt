package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import java.nio.file.Files
import java.nio.file.Path
import net.fornwall.jelf.ElfException
import net.fornwall.jelf.ElfFile

/** Reads an ELF file's headers to tell the CPU it is built for and whether it is for Linux with glibc or musl. */
class ElfDetector(path: Path) {
    /**
     * The file is parsed once, in the constructor, and an unparsable file throws ElfException
     * here.
     */
    private val elf: ElfFile = ElfFile.from(path.toFile())

    val architecture: CPUArchitecture
        get() = when (elf.e_machine.toInt()) {
            ElfFile.ARCH_X86_64 -> CPUArchitectures.AMD64
            ElfFile.ARCH_AARCH64 -> CPUArchitectures.AARCH64
            ElfFile.ARCH_i386 -> CPUArchitectures.X86
            ElfFile.ARCH_ARM -> CPUArchitectures.ARM7
            else -> CPUArchitectures.UNKNOWN
        }

    /**
     * "linux-muslc" when the System V or GNU ABI file is loaded by musl's dynamic linker or needs musl's libc,
     * "linux" for the other files of those ABIs, and "other" for any other ABI (FreeBSD, Solaris ...).
     */
    val unixFlavor: String
        get() {
            if (elf.ei_osabi != ElfFile.ABI_SYSTEMV && elf.ei_osabi != ElfFile.ABI_LINUX) return "other"
            val needed = elf.dynamicSection?.neededLibraries.orEmpty()
            // A static file has no interpreter and may have no dynamic section, which counts as no
            // libraries. Any name that merely contains "musl" counts.
            return if ((listOfNotNull(elf.interpreter) + needed).any { "musl" in it }) "linux-muslc" else "linux"
        }

    companion object {
        /** Whether [path] is a regular file that starts with the ELF magic number. */
        @JvmStatic
        fun isElf(path: Path): Boolean {
            if (!Files.isRegularFile(path)) return false
            // A file shorter than 4 bytes gives fewer bytes here, so the comparison fails.
            val magic = Files.newInputStream(path).use { it.readNBytes(4) }
            return magic.contentEquals(byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte()))
        }

        /** A detector for [path], or null when it isn't an ELF file that can be parsed. */
        @JvmStatic
        fun forFile(path: Path): ElfDetector? = if (!isElf(path)) null else try {
            ElfDetector(path)
        } catch (e: ElfException) {
            null
        }
    }
}
