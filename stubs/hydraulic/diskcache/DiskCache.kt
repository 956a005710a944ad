// Stand-in for the maker's disk cache library (hydraulic.diskcache): only the members this program calls.
package hydraulic.diskcache

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.kotlin.Logger

/**
 * Directories under [root], one per key. An entry is filled once, by the first [get] that asks for it, and reused by
 * every later one with the same key; the key's text is kept beside the entry as `<name>.key`.
 */
class DiskCache(root: Path) {
    /** The cache directory, absolute: tasks resolve paths inside it from other directories. */
    val root: Path = root.toAbsolutePath()
    private val locks = ConcurrentHashMap<String, ReentrantLock>()

    /** A filled cache directory. The entry is held for this process until closed. */
    class Entry internal constructor(val directory: Path, private val lock: ReentrantLock) : AutoCloseable {
        override fun close() {
            if (lock.isHeldByCurrentThread) lock.unlock()
        }
    }

    /** Returns the entry for [key], calling [fill] with an empty directory first if there is none yet. */
    fun get(key: String, fill: (Path) -> Unit): Entry {
        val name = nameFor(key)
        val lock = locks.computeIfAbsent(name) { ReentrantLock() }
        lock.lock()
        try {
            val dir = root.resolve(name)
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(root)
                val tmp = Files.createTempDirectory(root, "$name.tmp")
                runCatching { Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rwxr-xr-x")) }
                try {
                    Logger.debug { "Filling cache entry $dir for key:\n$key" }
                    fill(tmp)
                    Files.writeString(root.resolve("$name.key"), key)
                    Files.move(tmp, dir, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: Throwable) {
                    deleteTree(tmp)
                    throw e
                }
            }
            return Entry(dir, lock)
        } catch (e: Throwable) {
            lock.unlock()
            throw e
        }
    }

    private fun nameFor(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

    private fun deleteTree(dir: Path) {
        if (!Files.exists(dir)) return
        Files.walk(dir).use { s -> s.sorted(Comparator.reverseOrder()).forEach { it.toFile().setWritable(true); Files.deleteIfExists(it) } }
    }
}
