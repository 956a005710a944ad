package hydraulic.conveyor.mac

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

// Reverses the XOR obfuscation of the file in place, via a temporary file next to it.
fun deobfuscateBinary(destination: Path) {
    // The temporary file is in the same directory, so the move replaces a file on the same file
    // system.
    val temp = destination.parent.resolve(destination.fileName.toString() + "-tmp")
    XorInputStream(destination.inputStream().buffered(), 0x37.toByte()).use { input ->
        temp.outputStream().buffered().use { output ->
            input.transferTo(output)
        }
    }
    // The file is only replaced after the whole stream has been written and both streams are
    // closed.
    Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING)
}
