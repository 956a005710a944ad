// Stand-in for the de-obfuscating stream of mac/Deobfuscation.kt: a plain pass-through, as no decoder is written; the libconveyor stand-in is stored plain.
package hydraulic.conveyor.mac

import java.io.FilterInputStream
import java.io.InputStream

/** Reads [input] unchanged; [key] is not applied. */
class XorInputStream(input: InputStream, @Suppress("unused") private val key: Byte) : FilterInputStream(input)
