/*
 * Builds an MSIX package into one output file in a single pass. build walks appRoot in name order
 * and then appends additionalFilesForRoot in list order. It streams each file through ZipWriter,
 * which deflates it block by block while build collects the block map XML. The manifest is added
 * after those files, then the block map and content types as entries without blocks, then the
 * central directory. When a signer is set, it reopens the finished file, so manifest must be
 * assigned before build is called.
 */
package hydraulic.conveyor.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import dev.hydraulic.progress.api.ProgressReport
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.Deflater
import net.jsign.appx.APPXFile

/**
 * Writes an MSIX package: a ZIP holding the files under [appRoot] and [additionalFilesForRoot], then
 * AppxManifest.xml, AppxBlockMap.xml and [Content_Types].xml. Each file is deflated in 64 KiB
 * blocks, each closed by a full flush, so that the block map can give every block's compressed
 * size beside the SHA-256 hash of its plain bytes. When [signer] is set the finished package is
 * signed in place, which adds AppxSignature.p7x.
 */
class MSIXBuilder(private val appRoot: Path) {
    /** A file to put into the package root under [nameInPackage] (a `/`-separated path). */
    data class FileEntry(val src: Path, val nameInPackage: String = src.fileName.toString())

    /**
     * Must be assigned before build, which adds it as AppxManifest.xml with its own block map
     * entry.
     */
    lateinit var manifest: String
    /**
     * When set, build signs the package after the channel is closed, and contentTypes declares the
     * signature part in advance.
     */
    var signer: MSIXInPlaceSigner? = null
    /** Content types by file extension (without the dot); other extensions are `application/octet-stream`. */
    var mimeMap: Config = ConfigFactory.empty()
    /**
     * Added after the sorted app files, in list order, without being sorted themselves.
     */
    val additionalFilesForRoot = ArrayList<FileEntry>()
    /**
     * Reported after each payload file with cumulative bytes; the manifest and the XML parts
     * written afterwards are not counted.
     */
    var progress: ProgressReport.Tracker? = null

    fun build(out: Path) {
        // Directories are skipped, and names are joined with '/' whatever the platform separator,
        // e.g. appRoot/bin/app.exe becomes "bin/app.exe".
        val appFiles = Files.walk(appRoot).use { paths ->
            paths.filter { Files.isRegularFile(it) }.map { FileEntry(it, appRoot.relativize(it).joinToString("/")) }.toList()
        }
        // Sorting makes the entry order depend only on the tree's contents, not on the order in
        // which the walk returns paths.
        val files = appFiles.sortedBy { it.nameInPackage } + additionalFilesForRoot
        // Sizes are read before writing; ZipWriter.add stops with an error if a file then yields
        // fewer bytes than this.
        val totalBytes = files.sumOf { Files.size(it.src) }
        var doneBytes = 0L

        // TRUNCATE_EXISTING makes a shorter package replace an existing file completely instead of
        // leaving its old trailing bytes.
        FileChannel.open(out, CREATE, TRUNCATE_EXISTING, WRITE, READ).use { channel ->
            val zip = ZipWriter(channel)
            // Held in memory and stored only after every blocked file is written, since it
            // describes all of them.
            val blockMap = StringBuilder("""<?xml version="1.0" encoding="UTF-8" standalone="no"?>""")
                .append("\n<BlockMap xmlns=\"http://schemas.microsoft.com/appx/2010/blockmap\" HashMethod=\"http://www.w3.org/2001/04/xmlenc#sha256\">\n")
            // Writes one entry and appends its File element: Name uses backslashes, Size is the
            // plain length, and LfhSize is the local header's byte count returned by
            // ZipWriter.add. An empty file gets a self-closing element with no blocks.
            fun addWithBlocks(name: String, size: Long, input: InputStream) {
                val blocks = ArrayList<String>()
                // The ZIP name is percent-encoded by partName, while the block map keeps the
                // unencoded name.
                val headerSize = zip.add(partName(name), size, input, blocks)
                blockMap.append("""<File Name="${xmlEscape(name.replace('/', '\\'))}" Size="$size" LfhSize="$headerSize"""")
                if (blocks.isEmpty()) blockMap.append("/>\n") else blockMap.append(">").append(blocks.joinToString("")).append("</File>\n")
            }
            for (file in files) {
                val size = Files.size(file.src)
                Files.newInputStream(file.src).use { addWithBlocks(file.nameInPackage, size, it) }
                doneBytes += size
                progress?.report(ProgressReport.create("Building MSIX", totalBytes, doneBytes, ProgressReport.Units.BYTES))
            }
            // Kotlin's toByteArray encodes the manifest text as UTF-8.
            val manifestBytes = manifest.toByteArray()
            addWithBlocks("AppxManifest.xml", manifestBytes.size.toLong(), manifestBytes.inputStream())
            // The block map and content types go through the two-argument add, which collects no
            // blocks, so neither appears in the block map.
            zip.add("AppxBlockMap.xml", blockMap.append("</BlockMap>\n").toString().toByteArray())
            // Only the payload files' encoded part names are passed; the manifest, block map and
            // signature overrides are written inside contentTypes.
            zip.add("[Content_Types].xml", contentTypes(files.map { partName(it.nameInPackage) }).toByteArray())
            // Must come after the last add, because the central directory lists the entries that
            // each add recorded.
            zip.finish()
        }
        // Runs after use has closed the channel, so the signer opens the complete file.
        signer?.let { signer -> APPXFile(out.toFile()).use { signer.sign(it) } }
    }

    /**
     * The OPC content types: a default for each extension and an override for each part without
     * one. The signature's type is there from the start when the package is to be signed, so the
     * signer need not rewrite this part.
     */
    private fun contentTypes(partNames: List<String>): String {
        // Keys are the config's top-level keys, each mapped to the string form of its value.
        val types = mimeMap.root().mapValues { it.value.unwrapped().toString() }
        // Takes the extension from the last path segment only, so a dot in a directory name
        // doesn't count: "bin/tool" gives "" and "lib/App.JAR" gives "jar".
        val extensions = partNames.map { it.substringAfterLast('/').substringAfterLast('.', "").lowercase() }
        return buildString {
            append("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""")
            append("\n<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
            // The sorted set drops duplicate extensions and fixes their order; an extension
            // missing from mimeMap falls back to the octet-stream type.
            for (extension in extensions.filter { it.isNotEmpty() }.toSortedSet())
                append("""<Default Extension="${xmlEscape(extension)}" ContentType="${xmlEscape(types[extension] ?: OCTET_STREAM)}"/>""")
            // A part with no extension can't be matched by any Default, so each such part gets its
            // own Override.
            for ((partName, extension) in partNames.zip(extensions)) if (extension.isEmpty())
                append("""<Override PartName="/${xmlEscape(partName)}" ContentType="$OCTET_STREAM"/>""")
            append("""<Override PartName="/AppxManifest.xml" ContentType="application/vnd.ms-appx.manifest+xml"/>""")
            append("""<Override PartName="/AppxBlockMap.xml" ContentType="application/vnd.ms-appx.blockmap+xml"/>""")
            // Matches build, which signs only when a signer is set.
            if (signer != null) append("""<Override PartName="/AppxSignature.p7x" ContentType="application/vnd.ms-appx.signature"/>""")
            append("</Types>\n")
        }
    }

    /** A ZIP written straight to a channel, with ZIP64 records only where sizes or offsets need them. */
    private class ZipWriter(private val channel: FileChannel) {
        /**
         * Holds what finish needs for one central directory record; offset is where the entry's
         * local header starts.
         */
        private class Entry(val name: ByteArray, val offset: Long, val method: Int, val crc: Long, val compressedSize: Long, val size: Long)
        private val entries = ArrayList<Entry>()

        /**
         * Writes a whole byte array as an entry and collects no block map output.
         */
        fun add(name: String, data: ByteArray) = add(name, data.size.toLong(), data.inputStream(), null)

        /**
         * Writes one local file record and returns its header's size. With [blocks], each block's
         * `<Block>` element is added to it.
         */
        fun add(name: String, size: Long, input: InputStream, blocks: MutableList<String>?): Int {
            /**
             * The header length comes from the name's UTF-8 byte count, not its character count.
             */
            val nameBytes = name.toByteArray()
            val offset = channel.position()
            /**
             * The local ZIP64 extra field is chosen from the uncompressed size alone, because the
             * compressed size is not known yet.
             */
            val zip64 = size >= MAX32
            /**
             * Empty files are stored (method 0) because there is nothing to deflate; every other
             * file is deflated (method 8).
             */
            val method = if (size == 0L) 0 else 8
            /**
             * The CRC and both sizes are written as zeros here and patched once the data has been
             * streamed. For ZIP64, the extra field reserves two 8-byte size slots.
             */
            val header = buffer(30 + nameBytes.size + if (zip64) 20 else 0)
                .putInt(0x04034b50).putShort((if (zip64) 45 else 20).toShort()).putShort(0).putShort(method.toShort())
                .putInt(DOS_TIME).putInt(0).putInt(0).putInt(0)
                .putShort(nameBytes.size.toShort()).putShort((if (zip64) 20 else 0).toShort()).put(nameBytes)
            if (zip64) header.putShort(1).putShort(16).putLong(0).putLong(0)
            write(header.flip())

            val crc = CRC32()
            val sha256 = MessageDigest.getInstance("SHA-256")
            /**
             * nowrap=true gives raw deflate data with no zlib header or checksum, which is the
             * form a ZIP entry holds.
             */
            val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
            val block = ByteArray(BLOCK_SIZE)
            /**
             * Leaves room beyond one block; if a flush still fills this buffer, the loop below
             * calls deflate again.
             */
            val output = ByteArray(BLOCK_SIZE + 1024)
            var remaining = size
            var compressedSize = 0L
            while (remaining > 0) {
                // Reads up to one block, so the last one may be shorter: a 150000-byte file gives
                // blocks of 65536, 65536 and 18928 bytes.
                val length = input.readNBytes(block, 0, minOf(remaining, BLOCK_SIZE.toLong()).toInt())
                check(length > 0) { "$name changed while it was being packaged" }
                remaining -= length
                crc.update(block, 0, length)
                // digest() below also resets the digest, so each block's hash covers only that
                // block's plain bytes.
                sha256.update(block, 0, length)
                deflater.setInput(block, 0, length)
                // The final block ends the deflate stream instead of being flushed.
                if (remaining == 0L) deflater.finish()
                var blockCompressedSize = 0
                do {
                    // FULL_FLUSH ends each non-final block on a byte boundary and resets the
                    // compressor's history, so each block's compressed bytes stand alone and can
                    // be measured separately.
                    val produced = if (remaining == 0L) deflater.deflate(output) else deflater.deflate(output, 0, output.size, Deflater.FULL_FLUSH)
                    write(ByteBuffer.wrap(output, 0, produced))
                    blockCompressedSize += produced
                } while (if (remaining == 0L) !deflater.finished() else produced == output.size)
                compressedSize += blockCompressedSize
                // The Size attribute is the compressed length, while the Hash is computed over the
                // uncompressed block.
                blocks?.add("""<Block Hash="${Base64.getEncoder().encodeToString(sha256.digest())}" Size="$blockCompressedSize"/>""")
            }
            /**
             * Releases the deflater's native memory.
             */
            deflater.end()

            /**
             * Saved so that writing resumes after the data once the header has been patched.
             */
            val end = channel.position()
            val sizes = buffer(12).putInt(crc.value.toInt())
            if (zip64) {
                // For ZIP64, the 32-bit fields at offset 14 hold the CRC and two 0xFFFFFFFF
                // markers. The real sizes go into the extra field's slots, 4 bytes past the fixed
                // 30-byte header and the name.
                write(sizes.putInt(MAX32.toInt()).putInt(MAX32.toInt()).flip(), offset + 14)
                write(buffer(16).putLong(size).putLong(compressedSize).flip(), offset + 34 + nameBytes.size)
            } else write(sizes.putInt(compressedSize.toInt()).putInt(size.toInt()).flip(), offset + 14)
            channel.position(end)
            entries += Entry(nameBytes, offset, method, crc.value, compressedSize, size)
            /**
             * After flip, the limit is the number of bytes written for the local header, including
             * the name and the extra field.
             */
            return header.limit()
        }

        /**
         * Writes one central directory record per entry, then the ZIP64 end records when needed,
         * then the classic end-of-central-directory record.
         */
        fun finish() {
            val start = channel.position()
            for (e in entries) {
                // Here any of the three values can force ZIP64; the extra field then carries all
                // three, and the 32-bit fields are set to -1, which is 0xFFFFFFFF.
                val zip64 = e.size >= MAX32 || e.compressedSize >= MAX32 || e.offset >= MAX32
                val record = buffer(46 + e.name.size + if (zip64) 28 else 0)
                    .putInt(0x02014b50).putShort(45).putShort((if (zip64) 45 else 20).toShort()).putShort(0).putShort(e.method.toShort())
                    .putInt(DOS_TIME).putInt(e.crc.toInt())
                    .putInt(if (zip64) -1 else e.compressedSize.toInt()).putInt(if (zip64) -1 else e.size.toInt())
                    .putShort(e.name.size.toShort()).putShort((if (zip64) 28 else 0).toShort())
                    .putShort(0).putShort(0).putShort(0).putInt(0).putInt(if (zip64) -1 else e.offset.toInt()).put(e.name)
                if (zip64) record.putShort(1).putShort(24).putLong(e.size).putLong(e.compressedSize).putLong(e.offset)
                write(record.flip())
            }
            val end = channel.position()
            // The ZIP64 end records are added when the entry count, the directory's offset or its
            // size won't fit the classic record's 16- or 32-bit fields.
            val zip64 = entries.size >= 0xFFFF || start >= MAX32 || end - start >= MAX32
            if (zip64) {
                // This record is 56 bytes long, and its size field counts the 44 bytes after that
                // field.
                write(buffer(56).putInt(0x06064b50).putLong(44).putShort(45).putShort(45).putInt(0).putInt(0)
                    .putLong(entries.size.toLong()).putLong(entries.size.toLong()).putLong(end - start).putLong(start).flip())
                // The locator gives the ZIP64 end record's position, which is end, and a total of
                // one disk.
                write(buffer(20).putInt(0x07064b50).putInt(0).putLong(end).putInt(1).flip())
            }
            // The classic record caps the count at 0xFFFF; a count above that is found only in the
            // ZIP64 record.
            val count = minOf(entries.size, 0xFFFF).toShort()
            write(buffer(22).putInt(0x06054b50).putShort(0).putShort(0).putShort(count).putShort(count)
                .putInt(if (zip64) -1 else (end - start).toInt()).putInt(if (zip64) -1 else start.toInt()).putShort(0).flip())
        }

        private fun write(data: ByteBuffer) {
            // channel.write may write only part of a buffer, so this loops until the buffer is
            // drained.
            while (data.hasRemaining()) channel.write(data)
        }

        private fun write(data: ByteBuffer, position: Long) {
            var at = position
            // A positional write leaves the channel's position unchanged, so the loop advances its
            // own offset by the bytes written.
            while (data.hasRemaining()) at += channel.write(data, at)
        }

        /**
         * ZIP fields are little-endian.
         */
        private fun buffer(size: Int) = ByteBuffer.allocate(size).order(LITTLE_ENDIAN)
    }

    private companion object {
        /**
         * Each block holds at most this many plain bytes.
         */
        const val BLOCK_SIZE = 65536
        /**
         * The largest value a 32-bit ZIP field can hold, and also the marker that sends readers to
         * the ZIP64 fields.
         */
        const val MAX32 = 0xFFFFFFFFL
        const val OCTET_STREAM = "application/octet-stream"
        /** 1980-01-01 00:00, so that the same inputs give the same package. */
        const val DOS_TIME = 0x00210000

        /** The ZIP item name of a file: an OPC part name, with the bytes it can't hold percent-encoded. */
        fun partName(name: String) = buildString {
            for (byte in name.toByteArray()) {
                // Works on the UTF-8 bytes, so a non-ASCII character becomes several escapes: 'é'
                // gives %C3%A9, and a space gives %20.
                val c = (byte.toInt() and 0xFF).toChar()
                if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-._~!$&'()+,;=:@/") append(c) else append("%%%02X".format(c.code))
            }
        }

        /**
         * The ampersand is replaced first, so the entities added afterwards are not escaped a
         * second time.
         */
        fun xmlEscape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
