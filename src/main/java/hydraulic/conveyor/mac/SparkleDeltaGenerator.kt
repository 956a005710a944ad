/*
 * Builds a binary update patch that turns one directory tree into another and writes it to a file.
 * Both trees are walked and hashed into sorted path maps. Each path is then compared across the
 * two trees and classified as deleted, added, replaced, changed only in permissions, or diffed
 * with bsdiff, and each outcome becomes a Command keyed by its path. Large changed files are
 * diffed in parallel into temporary patch files. The output is an uncompressed header followed by
 * an XZ stream holding the tree hashes, the NUL-separated path list, every command code with its
 * parameters, an end marker, and finally the data blobs in the same order as the commands.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.kotlin.utils.debugElapsed
import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.kotlin.utils.traceElapsed
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import io.sigpipe.jbsdiff.Diff
import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.apache.commons.io.FileUtils
import org.apache.poi.util.LittleEndianOutputStream
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.Logger

/**
 * Generates Sparkle binary delta updates between two directory trees.
 */
class SparkleDeltaGenerator(private val compression: Compression = Compression.LZMA) {
    /**
     * The enum lists several modes, but the constructor rejects all of them except LZMA, so the
     * header's mode and level bytes are always LZMA's 2 and 6.
     */
    init {
        check(compression == Compression.LZMA) { "Currently only Sparkle's default compression is supported." }
    }

    /**
     * The output is opened buffered and closed whether createDeltaImpl returns or throws. The
     * title is prefixed directly to each progress message, so it must carry its own separator if
     * one is wanted.
     */
    fun createDelta(src: Path, dest: Path, output: Path, progress: ProgressReport.Tracker? = null, title: String = "") {
        output.outputStream().buffered().use {
            createDeltaImpl(src, dest, it, progress, title)
        }
    }

    /**
     * Each command is serialised in two places. writeCommand emits the code byte and fixed-size
     * parameters into the command table, while writeBlob emits variable-length data after the end
     * marker, so both passes must run over the same command order. sizeInBytes is only the blob
     * size and feeds the log's running total.
     */
    private sealed class Command(val code: Byte) {
        open val sizeInBytes: Long = 0

        fun writeCommand(stream: LittleEndianOutputStream) {
            stream.writeByte(code.toInt())
            writeParameters(stream)
        }

        /**
         * By default nothing follows the code byte, which is all that Delete and EndMarker write.
         */
        protected open fun writeParameters(stream: LittleEndianOutputStream) {}

        open fun writeBlob(stream: LittleEndianOutputStream) {
            // no blob by default
        }

        object Delete : Command(1)
        /**
         * Adds or replaces a path with its full content. The mode is captured at construction and
         * combines permission and type bits; for example, a 0644 regular file gives 420 | 32768 =
         * 33188.
         */
        class Extract(private val path: Path) : Command(2) {
            private val mode = path.unixMode()

            /**
             * The symlink target length in bytes or the regular file size, which matches the blob
             * writeBlob emits; directories report 0.
             */
            override val sizeInBytes: Long
                get() = if (path.isSymbolicLink()) {
                    val target = path.readSymbolicLink().normalizeForHFSPlus()
                    target.toByteArray().size.toLong()
                } else {
                    if (path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) path.fileSize() else 0
                }


            /**
             * Parameters are the 16-bit mode, then either a 16-bit target length for a symlink or
             * a 64-bit size for a regular file; a directory writes the mode alone.
             */
            override fun writeParameters(stream: LittleEndianOutputStream) {
                stream.writeShort(mode.toInt())

                if (path.isSymbolicLink()) {
                    val target = path.readSymbolicLink().normalizeForHFSPlus()
                    stream.writeShort(target.toByteArray().size)
                } else {
                    if (path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) {
                        stream.writeLong(path.fileSize())
                    }
                }
            }

            /**
             * Writes the normalized link target bytes or the whole file contents, matching the
             * length announced in writeParameters; directories have no blob.
             */
            override fun writeBlob(stream: LittleEndianOutputStream) {
                if (path.isSymbolicLink()) {
                    val target = path.readSymbolicLink().normalizeForHFSPlus()
                    stream.write(target.toByteArray())
                } else {
                    if (path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) {
                        path.inputStream().use {
                            it.fasterTransferTo(stream)
                        }
                    }
                }
            }
        }

        /**
         * Wraps a bsdiff patch file made by deltaCompress. The size is read once at construction,
         * so the file must stay unchanged until writeBlob copies it at the end.
         */
        class BinaryDiff(private val patch: Path) : Command(8) {
            override val sizeInBytes: Long = patch.fileSize()

            override fun writeParameters(stream: LittleEndianOutputStream) {
                stream.writeLong(sizeInBytes)
            }

            override fun writeBlob(stream: LittleEndianOutputStream) {
                patch.inputStream().use {
                    it.fasterTransferTo(stream)
                }
            }
        }

        /**
         * Carries 16 bits. Callers pass permissionsAsBits values for unchanged files and
         * directories, and unixMode values, which include type bits, for diffed files.
         */
        class ModifyPermissions(private val permissions: UShort) : Command(4) {
            override fun writeParameters(stream: LittleEndianOutputStream) {
                stream.writeShort(permissions.toInt())
            }
        }

        /**
         * Code 0 ends the command table; it is written once after all commands and before any
         * blob.
         */
        object EndMarker : Command(0)

        // The command code is the bitwise OR of the codes of the combined commands.
        class Combined(vararg cmds: Command) : Command(cmds.fold(0) { a, b -> a or b.code.toInt() }.toByte()) {
            // Kept in argument order, so parameters and blobs follow that order. For example,
            // Delete(1) with Extract(2) gives code 3, and ModifyPermissions(4) with BinaryDiff(8)
            // gives 12, writing the mode before the patch length.
            val commands: Array<out Command> = cmds

            override fun writeParameters(stream: LittleEndianOutputStream) {
                commands.forEach { it.writeParameters(stream) }
            }

            override fun writeBlob(stream: LittleEndianOutputStream) {
                commands.forEach { it.writeBlob(stream) }
            }

            // The sum of the inner blob sizes; Delete and ModifyPermissions add 0.
            override val sizeInBytes: Long
                get() = commands.fold(0L) { a, b -> a + b.sizeInBytes }
        }
    }

    /**
     * Holds both paths so the out-of-memory handler can report their sizes; only deltaCompress
     * creates it.
     */
    private class DeltaException(val before: Path, val after: Path, cause: Throwable) : Exception("Failed to generate delta for ${before.fileName}", cause)

    /**
     * mode and level are each written as one header byte right after the magic.
     */
    enum class Compression(val mode: Int, val level: Int) {
        None(0, 0),
        Bzip2(1, 9),
        LZMA(2, 6),
        LZFSE(3, 0),
        LZ4(4, 0),
        ZLIB(5, 4)
    }

    /**
     * Used only for trace messages; for example, 493 becomes "755".
     */
    private val UShort.octal: String
        get() = Integer.toOctalString(toInt())

    private fun createDeltaImpl(src: Path, dest: Path, output: OutputStream, progress: ProgressReport.Tracker?, title: String) {
        // The shell supplies the temporary directory that receives the patch files. Every write,
        // including writeBlob reading those patches, happens inside this block.
        Shell.at(Path.of(".")).use { shell ->
            val tmpdir = shell.mktmp()

            // The magic, mode and level go out uncompressed, ahead of the compressed body.
            LittleEndianOutputStream(output).use { stream ->
                stream.write(sparkleDeltaMagic)
                stream.write(compression.mode)
                stream.write(compression.level)

                // Everything after the header passes through the XZ compressor.
                LittleEndianOutputStream(XZCompressorOutputStream(stream)).use { stream ->
                    stream.write(encodedVersion)

                    // Sorted maps keep iteration deterministic and put a parent key such as "/a"
                    // before its children such as "/a/b", which the later removeIf calls depend
                    // on.
                    val before = sortedMapOf<String, Path>()
                    val beforeHashes = mutableMapOf<String, ByteArray>()
                    // The visitor fills the path and hash maps. Keys are HFS+-normalized paths
                    // with a leading slash, so the same relative entry in both trees shares one
                    // key.
                    val sourceHash = hashTree(src, progress, "${title}Computing hash of source tree") { key, path, hash ->
                        before[key] = path
                        beforeHashes[key] = hash
                    }

                    // Compute destination tree hashmap
                    val after = sortedMapOf<String, Path>()
                    val afterHashes = mutableMapOf<String, ByteArray>()
                    val destinationHash = hashTree(dest, progress, "${title}Computing hash of destination tree") { key, path, hash ->
                        after[key] = path
                        afterHashes[key] = hash
                    }

                    // The two tree digests directly follow the version bytes.
                    stream.write(sourceHash)
                    stream.write(destinationHash)

                    Logger.trace { "Source hash: ${sourceHash.toHexString()}" }
                    Logger.trace { "Destination hash: ${destinationHash.toHexString()}" }

                    // Each command is paired with its key, so the key list and the command list
                    // stay aligned through removeIf and the later appending of diff results.
                    val keyedCommands = mutableListOf<Pair<String, Command>>()
                    // Paths present only in the old tree are deleted; these are queued first, in
                    // sorted order.
                    before.keys.minus(after.keys).forEach { key ->
                        Logger.trace { "Deleting: $key" }
                        keyedCommands.add(key to Command.Delete)
                    }

                    // Futures for bsdiff jobs; their results are appended only after all
                    // synchronous commands.
                    val parallelDiffs = mutableListOf<CompletableFuture<Pair<String, Command>>>()
                    after.forEach { entry ->
                        val key = entry.key
                        val path = entry.value
                        Logger.trace { "Processing: $key" }
                        val beforePath = before[key]
                        // A path that is new to the tree is extracted whole.
                        if (beforePath == null) {
                            Logger.trace { "Adding: $key" }
                            keyedCommands.add(key to Command.Extract(path))
                        } else {
                            if (path.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                                // The type changed to directory, so the old entry is deleted and
                                // the new one extracted as one Combined command (code 3).
                                if (!beforePath.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                                    Logger.trace { "Changing to directory: $key" }
                                    keyedCommands.add(key to Command.Combined(Command.Delete, Command.Extract(path)))
                                } else {
                                    // Both sides are directories, so only the permission bits can
                                    // differ.
                                    val newPermissions = path.permissionsAsBits()
                                    val oldPermissions = beforePath.permissionsAsBits()
                                    if (newPermissions != oldPermissions) {
                                        Logger.trace { "Changing directory permissions: $key (${oldPermissions.octal} -> ${newPermissions.octal})" }
                                        keyedCommands.add(key to Command.ModifyPermissions(newPermissions))
                                    } else {
                                        Logger.trace { "No changes in directory: $key" }
                                    }
                                }
                            } else if (path.isSymbolicLink()) {
                                // A non-symlink is replaced by a symlink.
                                if (!beforePath.isSymbolicLink()) {
                                    Logger.trace { "Changing to symlink: $key" }
                                    keyedCommands.add(key to Command.Combined(Command.Delete, Command.Extract(path)))
                                    // Drop commands for paths under the replaced directory
                                    if (beforePath.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                                        // Only earlier Delete entries for the old directory's
                                        // children can match here, because the walk does not
                                        // descend into the new symlink.
                                        keyedCommands.removeIf { it.first.startsWith("$key/") }
                                    }
                                } else {
                                    // Both sides are symlinks; they are compared by their
                                    // normalized targets.
                                    val newTarget = path.readSymbolicLink().normalizeForHFSPlus()
                                    val oldTarget = beforePath.readSymbolicLink().normalizeForHFSPlus()
                                    if (newTarget != oldTarget) {
                                        Logger.trace { "Updating symlink: $key (from: $oldTarget to $newTarget)" }
                                        keyedCommands.add(key to Command.Extract(path))
                                    } else {
                                        // The target is unchanged. A fix is emitted only when the
                                        // new link's own permissions read rwxr-xr-x and its
                                        // permission set differs from the old link's.
                                        val needsFix = Shell.at(Path.of(".")).use {
                                            // Reset to the default symlink permissions when the link's own permissions changed
                                            it.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW

                                            val permissions = it.getPermissionsAsString(path)

                                            permissions == "rwxr-xr-x" && it.getPermissions(path) != it.getPermissions(beforePath)
                                        }
                                        if (needsFix) {
                                            Logger.trace { "Fixing symlink permissions: $key" }
                                            keyedCommands.add(key to Command.ModifyPermissions(DEFAULT_SYMLINK_PERMISSIONS))
                                        } else {
                                            Logger.trace { "No changes in symlink: $key" }
                                        }
                                    }
                                }
                            } else {
                                // Must be a regular file
                                check(path.isRegularFile(LinkOption.NOFOLLOW_LINKS))

                                // The old entry was a directory or a symlink, so it is replaced
                                // whole.
                                if (!beforePath.isRegularFile(LinkOption.NOFOLLOW_LINKS)) {
                                    Logger.trace { "Changing to regular file: $key" }
                                    keyedCommands.add(key to Command.Combined(Command.Delete, Command.Extract(path)))
                                    // Drop commands for paths under the replaced directory
                                    if (beforePath.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                                        // The same pruning as for symlinks: queued Deletes under
                                        // the old directory are dropped, because replacing it
                                        // already covers them.
                                        keyedCommands.removeIf { it.first.startsWith("$key/") }
                                    }
                                } else {
                                    // Both the SHA-1 hashes and a full byte comparison must agree
                                    // before the file counts as unchanged; a hash mismatch
                                    // short-circuits the byte read.
                                    if (beforeHashes[key].contentEquals(afterHashes[key]) && FileUtils.contentEquals(path.toFile(), beforePath.toFile())) {
                                        // File has not changed
                                        val newPermissions = path.permissionsAsBits()
                                        val oldPermissions = beforePath.permissionsAsBits()
                                        if (newPermissions != oldPermissions) {
                                            Logger.trace { "Changing file permissions: $key (${oldPermissions.octal} -> ${newPermissions.octal})" }
                                            keyedCommands.add(key to Command.ModifyPermissions(newPermissions))
                                        } else {
                                            Logger.trace { "No changes in file: $key" }
                                        }
                                    } else {
                                        // Files below 4096 bytes are shipped whole. For example, a
                                        // 4095-byte file becomes an Extract, while a 4096-byte
                                        // file is diffed.
                                        if (path.fileSize() < MIN_FILE_SIZE_FOR_CREATING_DELTA) {
                                            Logger.trace { "Updating regular file: $key" }
                                            keyedCommands.add(key to Command.Extract(path))
                                        } else {
                                            Logger.trace { "Diffing regular file: $key" }
                                            // supplyAsync without an executor runs on the common
                                            // ForkJoinPool. Each job reads both versions fully
                                            // into memory, so parallel diffs of large files
                                            // multiply heap use.
                                            parallelDiffs.add(CompletableFuture.supplyAsync {
                                                var command: Command = debugElapsed("Diffing ${path.fileName}") {
                                                    Command.BinaryDiff(deltaCompress(beforePath, path, tmpdir))
                                                }
                                                // Extra permission change needed?
                                                val newPermissions = path.unixMode()
                                                val oldPermissions = beforePath.unixMode()
                                                // Here the full unixMode, including type bits, is
                                                // compared and carried. ModifyPermissions is placed
                                                // first, so the Combined code is 4 | 8 = 12.
                                                if (newPermissions != oldPermissions) {
                                                    Logger.trace { "Changing diff file permissions: $key (${oldPermissions.octal} -> ${newPermissions.octal})" }
                                                    command = Command.Combined(Command.ModifyPermissions(newPermissions), command)
                                                }
                                                key to command
                                            })
                                        }
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // Futures are awaited with progress reporting. ExecutionException is
                        // unwrapped so that the DeltaException raised by deltaCompress reaches the
                        // catch below; other exception types propagate unchanged.
                        StreamsAndIterators.withProgressTrackedFutures(parallelDiffs, progress, "${title}Computing binary diffs").forEach { future ->
                            keyedCommands.add(
                                try {
                                    future.get()
                                } catch (e: ExecutionException) {
                                    throw e.cause!!
                                }
                            )
                        }
                    } catch (e: DeltaException) {
                        // An out-of-memory failure is reported as telemetry with file sizes,
                        // machine memory and heap usage, then turned into a UserError; any other
                        // cause is rethrown as is.
                        if (e.cause is OutOfMemoryError) {
                            val memoryUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
                            // The cast requires the com.sun.management variant of the bean, which
                            // provides total and free memory sizes.
                            val osBean = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
                            ConveyorApplication.app.submitAsTelemetry(
                                """
                                Out of memory whilst computing bsdiff between ${e.before} and ${e.after}
                                
                                Sizes:
                                - Before: ${e.before.fileSize() / 1024.0 / 1024.0} MB
                                - After: ${e.after.fileSize() / 1024.0 / 1024.0} MB
                                
                                Memory:
                                - Total: ${osBean.totalMemorySize / 1024.0 / 1024.0} MB
                                - Free: ${osBean.freeMemorySize / 1024.0 / 1024.0} MB
                                
                                Heap:
                                %s
                            """.trimIndent().format(memoryUsage), "Out of memory report for binary delta computation."
                            )
                            throw UserError("Out of memory when trying to compute a binary delta for ${e.after.fileName}. Try using a machine, VM or container with more system RAM.")
                        } else
                            throw e.cause!!
                    }
                    // The split happens only after every command, parallel ones included, has been
                    // appended.
                    val (keys, commands) = keyedCommands.unzip()

                    // Now we write out the path names
                    var keysByteArray = ByteArray(0)
                    // Each key is followed by a zero byte, and the total length is written first
                    // as a 64-bit value. For example, "/a" and "/b/c" give 3 + 5 = 8 bytes.
                    keys.forEach { keysByteArray += it.toByteArray() + 0 }
                    stream.writeLong(keysByteArray.size.toLong())
                    stream.write(keysByteArray)

                    // And now commands (and writable data blobs)
                    buildString {
                        // The log's running total sums sizeInBytes of the blobs, not the bytes
                        // actually written to the stream.
                        append("Writing delta update with ${commands.size} commands.").append('\n')
                        var bytesWritten = 0L
                        // Command i in the table corresponds to keys[i], so a reader pairs each
                        // command with its path by position.
                        commands.forEachIndexed { index, command ->
                            command.writeCommand(stream)
                            bytesWritten += command.sizeInBytes
                            append("- ${command::class.simpleName} for ${keys[index]}   ($bytesWritten bytes so far)").append('\n')
                            if (command is Command.Combined)
                                command.commands.forEach {
                                    append("- Combination command for ${keys[index]}   ($bytesWritten bytes so far)").append('\n')
                                    append("    - ${it::class.simpleName}").append('\n')
                                }
                        }
                    }.also { Logger.info { it } }

                    // Written once, after all commands and before any blob.
                    Command.EndMarker.writeCommand(stream)

                    // Blobs follow in the same order as the command table, so a reader can consume
                    // them sequentially.
                    commands.forEach { command -> command.writeBlob(stream) }
                }
            }
        }
    }

    /**
     * Reads both files wholly into byte arrays and writes a jbsdiff patch into a new temp file
     * under tmpDir. Any Throwable, OutOfMemoryError included, is wrapped in DeltaException with
     * both paths.
     */
    private fun deltaCompress(before: Path, after: Path, tmpDir: Path): Path {
        try {
            val tmpfile = Files.createTempFile(tmpDir, "tmp", ".delta")
            val beforeBytes = traceElapsed("Reading previous version of ${after.fileName}") { Files.readAllBytes(before) }
            val afterBytes = traceElapsed("Reading new version of ${after.fileName}") { Files.readAllBytes(after) }
            tmpfile.outputStream().buffered().use { output ->
                Diff.diff(beforeBytes, afterBytes, output)
            }
            return tmpfile
        } catch (t: Throwable) {
            throw DeltaException(before, after, t)
        }
    }

    companion object {
        /**
         * Four ASCII bytes at the very start of the output, before any compression.
         */
        private val sparkleDeltaMagic = "spk!".toByteArray()
        /**
         * Written first inside the compressed stream, ahead of the tree hashes.
         */
        private val encodedVersion = byteArrayOf(
            3,
            0,
            1,
            0,
        )

        @VisibleForTesting
        fun interface HashTreeVisitor {
            fun visit(relativePath: String, originalPath: Path, hash: ByteArray)
        }

        /**
         * Root path must be a directory.
         * Paths are encoded relative to the root with a leading slash, and normalized according to what HFS+ does.
         */
        @VisibleForTesting
        fun hashTree(root: Path, progress: ProgressReport.Tracker? = null, message: String? = null, visitor: HashTreeVisitor = HashTreeVisitor { _, _, _ -> }): ByteArray {
            // The records are serialised into a null stream, so only the running SHA-1 of them is
            // kept and returned.
            DigestOutputStream(OutputStream.nullOutputStream(), MessageDigest.getInstance("SHA-1")).use { digestStream ->
                LittleEndianOutputStream(digestStream).use { stream ->
                    Shell.at(root).use { shell ->
                        // Walk in a deterministic order so the tree hash is stable
                        val files = Files.walk(shell.dir()).sorted { a, b -> a.toString().compareTo(b.toString()) }
                        // Entries are visited in the sorted order, with progress reported against
                        // the given message.
                        StreamsAndIterators.forEachWithProgress(files, progress, message) { file ->
                            // The toplevel path is simply ignored
                            if (file == root) return@forEachWithProgress

                            // Skips anything that is not a directory, symlink or regular file,
                            // which also keeps hashFile and fileType from reaching unreachable().
                            if (!file.isDirectory(LinkOption.NOFOLLOW_LINKS) && !file.isSymbolicLink() && !file.isRegularFile(LinkOption.NOFOLLOW_LINKS))
                                return@forEachWithProgress

                            // Each record is the 20-byte entry hash, the key's bytes, a 16-bit
                            // type code and 16-bit permission bits, so a permission or type change
                            // alters the tree hash even when content does not.
                            val hash = hashFile(file)
                            stream.write(hash)
                            val relativePath = "/${file.relativeTo(root).normalizeForHFSPlus()}"
                            stream.write(relativePath.toByteArray())
                            stream.writeShort(file.fileType().toInt())
                            stream.writeShort(file.permissionsAsBits().toInt())
                            visitor.visit(relativePath, file, hash)
                        }
                    }
                    return digestStream.messageDigest.digest()
                }
            }
        }

        /**
         * Matches the SHA-1 digest length, so the directory filler has the same size as real
         * hashes.
         */
        private const val sha1HashSize = 20

        /**
         * Maps the POSIX permission set to traditional mode bits. For example, owner read and
         * write plus group and others read gives 256 + 128 + 32 + 4 = 420 (0644). Symlinks always
         * report 493, whatever their own permissions.
         */
        private fun Path.permissionsAsBits(): UShort {
            Shell.at(Path.of(".")).use { shell ->
                if (isSymbolicLink()) return DEFAULT_SYMLINK_PERMISSIONS

                var bits: UShort = 0u
                shell.getPermissions(this).forEach {
                    bits = bits or when (it) {
                        PosixFilePermission.OWNER_READ -> 256u /* S_IRUSR */
                        PosixFilePermission.OWNER_WRITE -> 128u /* S_IWUSR */
                        PosixFilePermission.OWNER_EXECUTE -> 64u /* S_IXUSR */
                        PosixFilePermission.GROUP_READ -> 32u /* S_IRGRP */
                        PosixFilePermission.GROUP_WRITE -> 16u /* S_IWGRP */
                        PosixFilePermission.GROUP_EXECUTE -> 8u /* S_IXGRP */
                        PosixFilePermission.OTHERS_READ -> 4u /*  S_IROTH */
                        PosixFilePermission.OTHERS_WRITE -> 2u /* S_IWOTH */
                        PosixFilePermission.OTHERS_EXECUTE -> 1u /* S_IXOTH */
                        else -> 0u
                    }
                }
                return bits
            }
        }

        // 0755
        private const val DEFAULT_SYMLINK_PERMISSIONS: UShort = 493u

        /**
         * Adds the file-type bits; a directory with 0755 gives 493 | 16384 = 16877.
         */
        private fun Path.unixMode(): UShort {
            var mode = permissionsAsBits()

            mode = mode or when {
                isDirectory(LinkOption.NOFOLLOW_LINKS) -> 16384u   /* S_IFDIR */
                isSymbolicLink() -> 40960u      /* S_IFLNK */
                isRegularFile(LinkOption.NOFOLLOW_LINKS) -> 32768u    /* S_IFREG */
                else -> unreachable()
            }

            return mode
        }

        /**
         * Type codes go into the tree-hash records; hashTree filters out other types before this
         * is called.
         */
        private fun Path.fileType(): Short = when {
            isDirectory(LinkOption.NOFOLLOW_LINKS) -> 1
            isSymbolicLink() -> 12
            isRegularFile(LinkOption.NOFOLLOW_LINKS) -> 8
            else -> unreachable()
        }

        /**
         * Directories get a fixed filler of digest length; symlinks are hashed over their
         * normalized target, and files over their contents.
         */
        private fun hashFile(path: Path): ByteArray = when {
            path.isDirectory(LinkOption.NOFOLLOW_LINKS) -> ByteArray(sha1HashSize) { 0xdd.toByte() }
            path.isSymbolicLink() -> path.readSymbolicLink().normalizeForHFSPlus().digestToByteArray("SHA-1") // HFS+ specific
            path.isRegularFile(LinkOption.NOFOLLOW_LINKS) -> path.digestToByteArray("SHA-1")
            else -> unreachable()
        }

        /**
         * Size in bytes below which a changed file is extracted whole instead of diffed.
         */
        private const val MIN_FILE_SIZE_FOR_CREATING_DELTA = 4096
    }
}
