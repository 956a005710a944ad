package hydraulic.conveyor.app

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.grabbag.BuffersAndStreams
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.util.Hashtable
import java.util.Properties
import kotlin.text.Charsets.UTF_8

/** Locates [token] in [binary] and returns the matching range, limited to [bufferSpace] bytes from its position. */
fun findTokenSliceInBuffer(binary: ByteBuffer, token: String, bufferSpace: Int): ByteBuffer {
    val range = BuffersAndStreams.findBytes(binary, token.toByteArray())
        ?: throw IllegalArgumentException("Could not locate $token in byte buffer.")
    // limit() throws IllegalArgumentException if bufferSpace runs past the buffer's capacity, for
    // a token too near the end of the file.
    return range.limit(range.position() + bufferSpace)
}

/**
 * The ampersand is replaced first, so the ampersands of the entities added after it are not
 * escaped a second time.
 */
fun String.xmlEscape() =
    this
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("'", "&apos;")

fun String.powerShellQuoteAndEscape() =
    replace("`", "``") // Escape the back tick first
        .replace("\"", "\\`\"")
        .replace("$", "`$")

/**
 * Allows in-situ patching of binaries.
 *
 * @param binary path to file to be modified
 * @param token the token to match
 * @param bufferSpace the total number of chars/bytes available to around the token
 * @param block a block that can alter the byte buffer to be written out; changes are flushed on block exit
 */
fun patchBinary(binary: Path, token: String, bufferSpace: Int, block: (ByteBuffer) -> Unit) {
    // No CREATE option is given, so a missing file fails here rather than being created empty.
    val channel = FileChannel.open(binary, READ, WRITE)
    channel.use {
        val size = channel.size()
        // A ByteBuffer is indexed by Int, so a file over Int.MAX_VALUE bytes can't be held in one
        // buffer.
        require(size <= Int.MAX_VALUE) { "File $binary is too big to be patched." }
        val buffer = ByteBuffer.allocate(channel.size().toInt())
        channel.read(buffer)
        val patchRegion = findTokenSliceInBuffer(buffer, token, bufferSpace)
        // The duplicate is decoded so that patchRegion's position stays at the token for the
        // block.
        val contents = UTF_8.decode(patchRegion.duplicate()).toString()
        val sb = StringBuilder().apply {
            append(token)
            // Padding is added in whole 8-char blocks, then cut to fit. For example, bufferSpace
            // 20 with token "ABC" gives "ABC", two blocks (19 chars), then one more char.
            while (length < bufferSpace - 8) {
                append(PADDING_PATTERN)
            }
            val remaining = bufferSpace - length
            if (remaining > 0) {
                append(PADDING_PATTERN.substring(0..<remaining))
            }
        }
        val expectedContents = sb.toString()
        // The reserved region must hold exactly the token followed by padding, so a second patch,
        // a short reservation or a token found elsewhere fails here instead of overwriting
        // unrelated bytes.
        require(contents == expectedContents) { "The contents of the buffer aren't the expected padding. This could mean not enough bytes were reserved." }
        block(patchRegion)
        // The whole file is written back from offset 0, not just the patched region, so the
        // buffer's position has to be reset first.
        buffer.position(0)
        channel.write(buffer, 0)
    }
}

/**
 * Its length of 8 is the block size in the padding loop; the two must change together.
 */
private const val PADDING_PATTERN = "+-------"

/**
 * Sorting by key makes the text independent of the Hashtable's hash order, so equal properties
 * always print the same.
 */
fun Properties.stableToString(oneLine: Boolean = true): String =
    (this as Hashtable<String, Any>).toSortedMap().let {
        if (oneLine) it.toString()
        // One sorted "key=value" entry per line
        else it.entries.joinToLines(transform = { (key, value) -> "$key=$value" })
    }
