package hydraulic.conveyor.win

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.FileChannel

/**
 * Reads the resource tree of a PE file (a Windows EXE or DLL), edits it in memory and writes it
 * back into the same file. Types and names are Int IDs or Strings, as the PE format allows.
 *
 * [saveTo] rebuilds the `.rsrc` section. When the new tree no longer fits, the sections after it
 * are moved up if they only hold the base relocations; a file whose resources don't start a
 * section of their own (or that has none) gets a new last section. An Authenticode signature is
 * dropped, as any edit breaks it; data appended after the sections is kept.
 */
class PEResourceEditor private constructor(private val headers: ByteBuffer) {
    /**
     * [type] and [name] are Int IDs or Strings; [language] is a LANGID, and [codePage] goes into
     * the data entry.
     */
    class Resource(val type: Any, val name: Any, val language: Int, val data: ByteArray, val codePage: Int = 0)

    private val resources = ArrayList<Resource>()

    /**
     * e_lfanew at 0x3C locates the 4-byte PE signature. The 20-byte COFF header follows it, then
     * the optional header.
     */
    private val peOffset = headers.getInt(0x3C)
    private val coff = peOffset + 4
    private val opt = coff + 20
    /**
     * Magic 0x20B marks PE32+, whose data directories start 16 bytes later than PE32's.
     */
    private val pe32Plus = headers.getShort(opt).toInt() == 0x20B
    private val dataDirs = opt + if (pe32Plus) 112 else 96
    private val sectionTable = opt + u16(coff + 16)
    /**
     * This is a getter so that it sees the count addSection raises.
     */
    private val sectionCount get() = u16(coff + 2)
    /**
     * Each section header is 40 bytes: VirtualSize at +8, VirtualAddress at +12, SizeOfRawData at
     * +16, PointerToRawData at +20.
     */
    private val sections get() = (0 until sectionCount).map { sectionTable + 40 * it }

    /** The icon groups (RT_GROUP_ICON): Explorer shows the first one as the file's icon. */
    val icons: List<Resource> get() = resources.filter { it.type == RT_GROUP_ICON }.sortedWith(compareBy(keyOrder) { it.name })

    /** The ID of the first icon group, which [setIcons] gives to the first new group; 1 if there is no numbered one. */
    val firstIconID: Int get() = icons.firstOrNull()?.name as? Int ?: 1

    fun setManifest(manifest: String) = set(RT_MANIFEST, 1, manifest.toByteArray())

    /**
     * Replaces every icon with the images of the given `.ico` files: each image becomes an RT_ICON
     * resource, and each file an RT_GROUP_ICON that lists them, numbered from [firstIconID].
     */
    fun setIcons(icoFiles: List<ByteBuffer>) {
        // This is read before the removal below, which would reset it to 1.
        val firstGroup = firstIconID
        val language = languageOf(RT_GROUP_ICON, null)
        resources.removeIf { it.type == RT_ICON || it.type == RT_GROUP_ICON }
        // RT_ICON IDs restart at 1 across all files, since every old icon is removed.
        var iconID = 1
        icoFiles.forEachIndexed { index, file ->
            val ico = file.slice().order(LITTLE_ENDIAN)
            require(ico.getShort(0).toInt() == 0 && ico.getShort(2).toInt() == 1) { "Not an .ico file" }
            val count = u16(ico, 4)
            // GRPICONDIR: the ICONDIR header, then each ICONDIRENTRY with the image's offset
            // replaced by a 16-bit RT_ICON ID.
            val group = ByteBuffer.allocate(6 + 14 * count).order(LITTLE_ENDIAN).put(ico.slice(0, 6))
            for (i in 0 until count) {
                // An ICONDIRENTRY is 16 bytes, with the image size at +8 and its offset at +12.
                // The group entry keeps the first 12 bytes plus a 2-byte ID, so two images give a
                // group of 6 + 28 = 34 bytes.
                val entry = 6 + 16 * i
                val image = ByteArray(ico.getInt(entry + 8)).also { ico.get(ico.getInt(entry + 12), it) }
                resources += Resource(RT_ICON, iconID, language, image)
                group.put(ico.slice(entry, 12)).putShort(iconID++.toShort())
            }
            resources += Resource(RT_GROUP_ICON, firstGroup + index, language, group.array())
        }
    }

    fun removeResource(type: String) {
        val key = typeKey(type)
        resources.removeIf { it.type == key }
    }

    /**
     * The copy reads through a duplicate, so [data]'s position is left as it was.
     */
    fun replaceResource(type: String, id: Int, data: ByteBuffer) =
        set(typeKey(type), id, ByteArray(data.remaining()).also { data.duplicate().get(it) })

    /** Writes the edited resources into [file], which must be the file this editor was loaded from. */
    fun saveTo(file: FileChannel) {
        val sectionAlignment = headers.getInt(opt + 32)
        val fileAlignment = headers.getInt(opt + 36)
        val oldSections = sections
        // Anything past the last section's raw data, up to the certificate table if there is one,
        // is overlay and is carried along.
        val dataEnd = oldSections.maxOf { rawPointer(it) + rawSize(it) }
        // This directory entry holds a file offset, not an RVA. The signature sits at the end of
        // the file, so the overlay stops there and the signature is not copied.
        val certificates = headers.getInt(dataDirs + 8 * CERTIFICATE_DIR).toLong() and 0xFFFFFFFFL
        val overlayEnd = if (headers.getInt(dataDirs + 8 * CERTIFICATE_DIR + 4) != 0) certificates else file.size()
        val overlay = read(file, dataEnd.toLong(), (overlayEnd - dataEnd).coerceAtLeast(0).toInt())

        val directoryRva = headers.getInt(dataDirs + 8 * RESOURCE_DIR)
        // The existing section is reused only if it starts exactly at the resource directory.
        // Otherwise a new section goes after every other one, in memory and on disk.
        val rsrc = oldSections.firstOrNull { directoryRva != 0 && rva(it) == directoryRva } ?: addSection(
            align(oldSections.maxOf { rva(it) + virtualSize(it) }, sectionAlignment), align(dataEnd, fileAlignment)
        )
        // Moving the followers never changes rva(rsrc), so the data RVAs written here stay valid.
        val tree = serialize(rva(rsrc))
        val newRawSize = align(tree.size, fileAlignment)

        // Sections after the resources move up when the tree outgrows its room, in memory and on disk.
        val followers = oldSections.filter { rva(it) > rva(rsrc) }.sortedBy { rva(it) }
        val moved = ArrayList<Pair<Int, ByteBuffer>>()
        if (followers.isNotEmpty() && (rva(rsrc) + tree.size > rva(followers[0]) || rawPointer(rsrc) + newRawSize > rawPointer(followers[0]))) {
            val relocations = headers.getInt(dataDirs + 8 * BASE_RELOCATION_DIR)
            // Moving a section changes its RVAs. Only the base relocations may move; any other
            // follower makes the edit fail.
            if (followers.any { relocations !in rva(it) until rva(it) + virtualSize(it) })
                throw IOException("The resources can't grow: they are followed by sections other than the base relocations")
            // For example, resources at 0x5000 with a 0x1800-byte tree and 0x1000 alignment end at
            // 0x7000, so a follower at 0x6000 moves by 0x1000.
            val rvaDelta = align(rva(rsrc) + tree.size, sectionAlignment) - rva(followers[0])
            var filePosition = rawPointer(rsrc) + newRawSize
            for (section in followers) {
                // Each section is read before anything is written, since its new place may overlap
                // old data.
                moved += filePosition to read(file, rawPointer(section).toLong(), rawSize(section))
                headers.putInt(section + 20, filePosition)
                filePosition += rawSize(section)
                // NumberOfRvaAndSizes is capped at 16. The certificate entry is a file offset, so
                // it is not shifted.
                for (dir in 0 until headers.getInt(dataDirs - 4).coerceAtMost(16)) {
                    val at = headers.getInt(dataDirs + 8 * dir)
                    if (dir != CERTIFICATE_DIR && at in rva(section) until rva(section) + virtualSize(section))
                        headers.putInt(dataDirs + 8 * dir, at + rvaDelta)
                }
                headers.putInt(section + 12, rva(section) + rvaDelta)
            }
        }

        // A new section has a raw size of 0, so its whole size is added.
        headers.putInt(opt + 8, headers.getInt(opt + 8) + newRawSize - rawSize(rsrc))   // SizeOfInitializedData
        headers.putInt(rsrc + 8, tree.size).putInt(rsrc + 16, newRawSize)
        headers.putInt(opt + 56, sections.maxOf { align(rva(it) + virtualSize(it), sectionAlignment) })   // SizeOfImage
        headers.putInt(dataDirs + 8 * RESOURCE_DIR, rva(rsrc)).putInt(dataDirs + 8 * RESOURCE_DIR + 4, tree.size)
        // The certificate entry is cleared, both address and size, because its data is not written
        // back.
        headers.putLong(dataDirs + 8 * CERTIFICATE_DIR, 0)

        write(file, rawPointer(rsrc).toLong(), ByteBuffer.allocate(newRawSize).put(tree).flip())
        for ((position, data) in moved) write(file, position.toLong(), data)
        // The overlay goes after the new end of the section data, so it shifts by as much as the
        // sections grew.
        val newDataEnd = sections.maxOf { rawPointer(it) + rawSize(it) }.toLong()
        write(file, newDataEnd, overlay)
        // The COFF symbol table (and the string table after it) moved with the data after the sections.
        val symbols = headers.getInt(coff + 8)
        // The pointer is shifted only when the table lay in the overlay; 0 means there is none,
        // and is never >= dataEnd.
        if (symbols >= dataEnd) headers.putInt(coff + 8, symbols + (newDataEnd - dataEnd).toInt())
        // This drops the old tail, including the certificate table.
        file.truncate(newDataEnd + overlay.limit())
        // The headers are written last, up to the end of the section table, including an added
        // header.
        write(file, 0, headers.duplicate().clear().limit(sectionTable + 40 * sectionCount))
    }

    private fun set(type: Any, name: Any, data: ByteArray) {
        val language = languageOf(type, name)
        // An entry with the same type and name is replaced whatever its language; the first one's
        // language is kept.
        resources.removeIf { it.type == type && it.name == name }
        resources += Resource(type, name, language, data)
    }

    /**
     * The language comes from the same type and name, else the same type, else 0x409 (US English).
     */
    private fun languageOf(type: Any, name: Any?) =
        (resources.firstOrNull { it.type == type && it.name == name } ?: resources.firstOrNull { it.type == type })?.language ?: 0x409

    private fun addSection(rva: Int, rawPointer: Int): Int {
        val section = sectionTable + 40 * sectionCount
        // SizeOfHeaders (opt + 60) must hold the new header, and no section's raw data may start
        // inside it.
        if (section + 40 > headers.getInt(opt + 60) || sections.any { rawSize(it) != 0 && rawPointer(it) < section + 40 })
            throw IOException("There is no room in the PE headers for a resource section")
        // The 40 bytes are zeroed first, so the 5-byte name is zero-padded and the sizes stay 0
        // until saveTo sets them.
        headers.put(section, ByteArray(40)).put(section, ".rsrc".toByteArray())
        headers.putInt(section + 12, rva).putInt(section + 20, rawPointer).putInt(section + 36, 0x40000040)   // initialized data, readable
        headers.putShort(coff + 2, (sectionCount + 1).toShort())
        return section
    }

    /**
     * Lays the tree out as the PE format does: the directory tables (root, types, names), the data
     * entries, the name strings, then the data, 8-byte aligned; offsets are from the tree's start
     * and data addresses are RVAs.
     */
    private fun serialize(baseRva: Int): ByteArray {
        val tree = resources.groupBy { it.type }.toSortedMap(keyOrder).mapValues { (_, ofType) ->
            ofType.groupBy { it.name }.toSortedMap(keyOrder).mapValues { (_, ofName) -> ofName.sortedBy { it.language } }
        }
        val nameDirectories = tree.values.flatMap { it.values }
        // Tables take 16 bytes plus 8 per entry, and leaves take 16 bytes. With one type, one name
        // and one language: root at 0, type at 24, name at 48, leaf at 72, data at 88.
        var offset = 16 + 8 * tree.size
        val typeOffsets = tree.values.map { names -> offset.also { offset += 16 + 8 * names.size } }
        val nameOffsets = nameDirectories.map { languages -> offset.also { offset += 16 + 8 * languages.size } }
        val leaves = nameDirectories.flatten()
        val leafOffsets = leaves.map { offset.also { offset += 16 } }
        val strings = LinkedHashMap<String, Int>()
        // A string used as a key at both levels is stored once: a 16-bit length, then UTF-16
        // units.
        for (key in tree.keys + tree.values.flatMap { it.keys }) if (key is String && key !in strings) {
            strings[key] = offset
            offset += 2 + 2 * key.length
        }
        val dataOffsets = leaves.map { leaf -> align(offset, 8).also { offset = it + leaf.data.size } }

        val out = ByteBuffer.allocate(offset).order(LITTLE_ENDIAN)
        fun directory(at: Int, entries: List<Pair<Any, Int>>) {
            // Named entries are counted at +12 and IDs at +14. keyOrder puts the named entries
            // first, as these counts need.
            out.putShort(at + 12, entries.count { it.first is String }.toShort()).putShort(at + 14, entries.count { it.first is Int }.toShort())
            entries.forEachIndexed { i, (key, target) ->
                out.putInt(at + 16 + 8 * i, if (key is String) strings.getValue(key) or HIGH_BIT else key as Int).putInt(at + 20 + 8 * i, target)
            }
        }
        // The high bit on a target marks a subdirectory; on a key it marks a string offset.
        directory(0, tree.keys.zip(typeOffsets.map { it or HIGH_BIT }))
        var nameIndex = 0
        // nameIndex walks nameDirectories in the same order it was flattened.
        tree.values.forEachIndexed { t, names -> directory(typeOffsets[t], names.keys.map { it to (nameOffsets[nameIndex++] or HIGH_BIT) }) }
        var leafIndex = 0
        nameDirectories.forEachIndexed { n, languages -> directory(nameOffsets[n], languages.map { it.language to leafOffsets[leafIndex++] }) }
        leaves.forEachIndexed { i, leaf ->
            out.putInt(leafOffsets[i], baseRva + dataOffsets[i]).putInt(leafOffsets[i] + 4, leaf.data.size).putInt(leafOffsets[i] + 8, leaf.codePage)
            out.put(dataOffsets[i], leaf.data)
        }
        for ((string, at) in strings) {
            out.putShort(at, string.length.toShort())
            string.forEachIndexed { i, c -> out.putChar(at + 2 + 2 * i, c) }
        }
        return out.array()
    }

    private fun rva(section: Int) = headers.getInt(section + 12)
    private fun virtualSize(section: Int) = headers.getInt(section + 8)
    private fun rawSize(section: Int) = headers.getInt(section + 16)
    private fun rawPointer(section: Int) = headers.getInt(section + 20)
    private fun u16(at: Int) = u16(headers, at)

    private fun fileOffset(rva: Int): Long {
        // The first section covering the RVA is used, measured by the larger of its virtual and
        // raw sizes. With none, first throws.
        val section = sections.first { rva - rva(it) in 0 until maxOf(virtualSize(it), rawSize(it)) }
        return (rawPointer(section) + rva - rva(section)).toLong()
    }

    companion object {
        private const val RT_ICON = 3
        private const val RT_GROUP_ICON = 14
        private const val RT_MANIFEST = 24
        private const val RESOURCE_DIR = 2
        private const val CERTIFICATE_DIR = 4
        private const val BASE_RELOCATION_DIR = 5
        private const val HIGH_BIT = 0x80000000.toInt()
        private val TYPE_NAMES = mapOf("Icon" to RT_ICON, "GroupIcon" to RT_GROUP_ICON, "Version" to 16, "Manifest" to RT_MANIFEST)

        private fun typeKey(type: String): Any = TYPE_NAMES[type] ?: type

        /** Named entries come first, by name, then numbered ones by number, as the format sorts them. */
        private val keyOrder = Comparator<Any> { a, b ->
            when {
                // Names compare case-insensitively, by their upper case.
                a is String && b is String -> a.uppercase().compareTo(b.uppercase())
                a is String -> -1
                b is String -> 1
                else -> (a as Int).compareTo(b as Int)
            }
        }

        fun loadFrom(file: FileChannel): PEResourceEditor {
            val peOffset = read(file, 0x3C, 4).getInt(0)
            val coff = read(file, peOffset.toLong(), 24)
            // 0x4550 is "PE\0\0" read little-endian.
            if (coff.getInt(0) != 0x4550) throw IOException("Not a PE file")
            // The headers up to the section table, and room for one more section header.
            val length = peOffset + 24 + u16(coff, 20) + 40 * (u16(coff, 6) + 1)
            val editor = PEResourceEditor(read(file, 0, length))
            val directoryRva = editor.headers.getInt(editor.dataDirs + 8 * RESOURCE_DIR)
            if (directoryRva != 0) editor.readDirectory(file, editor.fileOffset(directoryRva), 0, emptyList())
            return editor
        }

        private fun read(file: FileChannel, position: Long, length: Int): ByteBuffer {
            val buffer = ByteBuffer.allocate(length).order(LITTLE_ENDIAN)
            // This reads until the buffer is full or the file ends; a short file leaves zeros.
            while (buffer.hasRemaining() && file.read(buffer, position + buffer.position()) > 0) Unit
            return buffer.clear()
        }

        private fun write(file: FileChannel, position: Long, data: ByteBuffer) {
            var at = position
            // FileChannel.write may write only part of the data, so it loops.
            while (data.hasRemaining()) at += file.write(data, at)
        }

        private fun u16(buffer: ByteBuffer, at: Int) = buffer.getShort(at).toInt() and 0xFFFF
        /**
         * This rounds up to a multiple, for example align(0x1801, 0x200) = 0x1A00.
         */
        private fun align(value: Int, alignment: Int) = (value + alignment - 1) / alignment * alignment
    }

    private fun readDirectory(file: FileChannel, treeStart: Long, offset: Int, path: List<Any>) {
        val table = read(file, treeStart + offset, 16)
        val entries = read(file, treeStart + offset + 16, 8 * (u16(table, 12) + u16(table, 14)))
        for (i in 0 until entries.limit() / 8) {
            val nameField = entries.getInt(8 * i)
            val target = entries.getInt(8 * i + 4)
            // A negative name field has the high bit set: it is an offset from the tree start to a
            // length-prefixed UTF-16LE string.
            val key: Any = if (nameField < 0) {
                val at = treeStart + (nameField and HIGH_BIT.inv())
                String(read(file, at + 2, 2 * u16(read(file, at, 2), 0)).array(), Charsets.UTF_16LE)
            } else nameField
            // The tree is read as three levels, so path holds the type and name, and the leaf's
            // key is its language.
            if (target < 0) readDirectory(file, treeStart, target and HIGH_BIT.inv(), path + key)
            else {
                val leaf = read(file, treeStart + target, 16)
                // The first field of the data entry is an RVA, hence the conversion to a file
                // offset.
                val data = read(file, fileOffset(leaf.getInt(0)), leaf.getInt(4)).array()
                resources += Resource(path[0], path[1], key as Int, data, leaf.getInt(8))
            }
        }
    }
}

/** The offset of [file]'s PE header: the DOS header's e_lfanew field, at 0x3C. */
fun peHeaderOffset(file: FileChannel): Long =
    ByteBuffer.allocate(4).order(LITTLE_ENDIAN).also { file.read(it, 0x3CL) }.getInt(0).toLong()
