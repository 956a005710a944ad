// Stand-in for the maker's shell library (hydraulic.shell): only the members this program calls. File operations run
// in-process; programs run through /bin/sh, or through the `ssh` client for an `ssh://user@host[:port][/dir]` shell.
package hydraulic.shell

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.IgnoreProgress
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import hydraulic.utils.hashing.fingerprint
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption.COPY_ATTRIBUTES
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Collections
import java.util.stream.Collectors
import kotlin.concurrent.thread
import kotlin.io.path.name
import org.tinylog.kotlin.Logger

/**
 * A working directory and the operations on it. Relative paths resolve against [dir], which [cd] changes (creating
 * it when missing). Temporary directories made by [mktmp] are deleted by [close].
 */
class Shell private constructor(private var cwd: Path, private val remote: Remote?) : AutoCloseable {
    /** How tar and recursive chmod treat symbolic links. */
    enum class SymlinkFollowing { FOLLOW, NEVER_FOLLOW }

    /** Ownership and time stamped on tar entries; null keeps what the file has. */
    class TarOptions {
        var userID: Long? = null
        var groupID: Long? = null
        var userName: String? = null
        var groupName: String? = null
        var mtime: Instant? = null
    }

    class WgetOptions {
        var connectTimeoutSeconds: Long = 30
    }

    private class Remote(val user: String?, val host: String, val port: Int) {
        val target get() = if (user != null) "$user@$host" else host
    }

    var progressTracker: ProgressReport.Tracker = IgnoreProgress
    @set:JvmName("changeSymLinkFollowing")
    var symLinkFollowing: SymlinkFollowing = SymlinkFollowing.FOLLOW
    val tarOptions = TarOptions()
    val wgetOptions = WgetOptions()
    private val temps = Collections.synchronizedList(ArrayList<Path>())

    fun setSymLinkFollowing(value: SymlinkFollowing) {
        symLinkFollowing = value
    }

    infix fun trackProgressWith(tracker: ProgressReport.Tracker?): Shell {
        progressTracker = tracker ?: IgnoreProgress
        return this
    }

    // --- Paths and the working directory ---

    fun dir(): Path = cwd
    val pwd: Path get() = cwd

    fun path(p: String): Path = cwd.resolve(p).normalize()
    private fun path(p: Path): Path = cwd.resolve(p).normalize()

    fun div(base: Path, child: String): Path = base.resolve(child).normalize()
    @JvmName("resolveChild")
    operator fun Path.div(child: String): Path = resolve(child).normalize()
    operator fun Path.div(child: Path): Path = resolve(child).normalize()

    fun cd(p: Path): Path {
        val target = path(p)
        if (remote != null) run(listOf("mkdir", "-p", target.toString()), null) else Files.createDirectories(target)
        cwd = target
        return target
    }

    fun cd(p: String): Path = cd(Path.of(p))

    /** Runs [block] in [p] and comes back to the current directory afterwards. */
    fun <T> cd(p: Path, block: () -> T): T {
        val old = cwd
        cd(p)
        try {
            return block()
        } finally {
            cwd = old
        }
    }

    fun <T> cd(p: String, block: () -> T): T = cd(Path.of(p), block)

    /** Runs [block] on a copy of this shell, so its directory changes don't leak out. */
    fun <T> subshell(block: Shell.() -> T): T {
        val sub = Shell(cwd, remote)
        sub.progressTracker = progressTracker
        sub.symLinkFollowing = symLinkFollowing
        return sub.use { it.block() }
    }

    // --- Files ---

    fun exists(p: String): Boolean = Files.exists(path(p), NOFOLLOW_LINKS)
    fun exists(p: Path): Boolean = Files.exists(path(p), NOFOLLOW_LINKS)

    fun mkdir(p: String): Path = mkdir(Path.of(p))
    fun mkdir(p: Path): Path = path(p).also { if (remote != null) run(listOf("mkdir", "-p", it.toString()), null) else Files.createDirectories(it) }

    /** A new temporary directory, deleted when the shell closes. */
    fun mktmp(): Path = Files.createTempDirectory("shell").also { temps.add(it) }

    fun touch(p: String): Path = path(p).also {
        if (Files.exists(it)) Files.setLastModifiedTime(it, java.nio.file.attribute.FileTime.from(Instant.now()))
        else { Files.createDirectories(it.parent); Files.createFile(it) }
    }

    /** Deletes a file, or a directory with everything in it; a missing path is fine. */
    fun rm(p: String) = rm(Path.of(p))
    fun rm(p: Path) {
        val target = path(p)
        if (remote != null) run(listOf("rm", "-rf", target.toString()), null) else deleteTree(target)
    }

    /**
     * Copies a file to [dest], or into it when [dest] is a directory or ends with '/'. A directory's contents are
     * merged into [dest]. Parent directories are made as needed and symbolic links are copied as links.
     */
    fun cp(src: Path, dest: Path) = copy(path(src), path(dest), false)
    fun cp(src: Path, dest: String) = copy(path(src), path(dest), dest.endsWith("/"))
    fun cp(src: String, dest: String) = copy(path(src), path(dest), dest.endsWith("/"))
    fun cp(src: String, dest: Path) = copy(path(src), path(dest), false)

    private fun copy(src: Path, dest: Path, destIsDir: Boolean) {
        if (remote != null) return upload(src, dest, destIsDir)
        if (Files.isDirectory(src)) {
            Files.walk(src).use { s -> s.collect(Collectors.toList()) }.forEach { from ->
                val to = dest.resolve(src.relativize(from).toString())
                copyEntry(from, to)
            }
        } else {
            copyEntry(src, if (destIsDir || Files.isDirectory(dest)) dest.resolve(src.name) else dest)
        }
    }

    private fun copyEntry(from: Path, to: Path) {
        if (from == to) return
        when {
            Files.isSymbolicLink(from) -> {
                Files.createDirectories(to.parent)
                if (Files.exists(to, NOFOLLOW_LINKS) && !Files.isDirectory(to, NOFOLLOW_LINKS)) Files.delete(to)
                Files.createSymbolicLink(to, Files.readSymbolicLink(from))
            }
            Files.isDirectory(from) -> Files.createDirectories(to)
            else -> {
                Files.createDirectories(to.parent)
                Files.copy(from, to, REPLACE_EXISTING, COPY_ATTRIBUTES, NOFOLLOW_LINKS)
            }
        }
    }

    /** Sends a local file, or a directory's files, to the remote machine through `ssh ... cat`. */
    private fun upload(src: Path, dest: Path, destIsDir: Boolean) {
        if (Files.isDirectory(src)) {
            Files.walk(src).use { s -> s.filter { Files.isRegularFile(it) }.collect(Collectors.toList()) }
                .forEach { upload(it, dest.resolve(src.relativize(it).toString()), false) }
            return
        }
        val target = if (destIsDir) dest.resolve(src.name) else dest
        val label = "Copying ${src.name} to ${remote!!.host}"
        progressTracker.report(ProgressReport.createIndeterminate(label))
        val quoted = "'" + target.toString().replace("'", "'\\''") + "'"
        val pb = ProcessBuilder(sshCommand("mkdir -p \"\$(dirname $quoted)\" && cat > $quoted")).redirectInput(src.toFile())
        exec(pb, "upload $src to $target", emptyList())
        progressTracker.report(ProgressReport.create(label, 1, 1))
    }

    private fun sshCommand(remoteCommand: String): List<String> =
        listOf("ssh", "-o", "BatchMode=yes", "-p", remote!!.port.toString(), remote.target, remoteCommand)

    /** Moves [src] to [dest], or into [dest] when that is an existing directory. */
    fun mv(src: Path, dest: Path) = move(path(src), path(dest))
    fun mv(src: Path, dest: String) = move(path(src), path(dest))
    fun mv(src: String, dest: String) = move(path(src), path(dest))

    private fun move(src: Path, dest: Path) {
        val target = if (Files.isDirectory(dest) && !Files.isSymbolicLink(dest)) dest.resolve(src.name) else dest
        Files.createDirectories(target.parent)
        Files.move(src, target, REPLACE_EXISTING)
    }

    /** The entries of a directory, or the paths matching a glob such as `dir/Helper*.app`, sorted. */
    fun ls(p: String): List<Path> {
        if (p.none { it in "*?[{" }) return ls(Path.of(p))
        val segments = p.replace('\\', '/').split('/')
        val firstGlob = segments.indexOfFirst { s -> s.any { it in "*?[{" } }
        val base = path(segments.take(firstGlob).joinToString("/").ifEmpty { "." })
        val matcher = base.fileSystem.getPathMatcher("glob:" + segments.drop(firstGlob).joinToString("/"))
        if (!Files.isDirectory(base)) return emptyList()
        return Files.walk(base, segments.size - firstGlob).use { s ->
            s.filter { it != base && matcher.matches(base.relativize(it)) }.sorted().collect(Collectors.toList())
        }
    }

    fun ls(p: Path): List<Path> = Files.list(path(p)).use { s -> s.sorted().collect(Collectors.toList()) }

    fun readLines(p: Path): List<String> = Files.readAllLines(path(p))
    fun readLines(p: String): List<String> = readLines(Path.of(p))

    /** Writes [text] to a file, making its directory first. */
    fun write(p: Path, text: String): Path = path(p).also {
        Files.createDirectories(it.parent)
        Files.writeString(it, text)
    }

    fun write(p: String, text: String): Path = write(Path.of(p), text)

    /** Calls [block] for every entry under [root], the root included, from several threads at once. */
    fun parallelWalk(root: Path, block: (Path) -> Unit) {
        Files.walk(path(root)).use { s -> s.collect(Collectors.toList()) }.parallelStream().forEach(block)
    }

    // --- Permissions ---

    fun getPermissions(p: Path): Set<PosixFilePermission> = Files.getPosixFilePermissions(path(p), NOFOLLOW_LINKS)
    fun permissions(p: Path): Set<PosixFilePermission> = getPermissions(p)

    fun getPermissionsAsString(p: Path): String = PosixFilePermissions.toString(getPermissions(p))

    /** Changes the mode of one path: octal like `755` or symbolic like `u+rw,g-w`. */
    fun chmod(p: Path, spec: String) = applyMode(path(p), spec)

    /** Changes modes through a whole tree: [fileSpec] for files, [dirSpec] for directories; an empty spec changes nothing. */
    fun chmod(p: Path, fileSpec: String, dirSpec: String) = chmodTree(path(p), { applyMode(it, fileSpec) }, { applyMode(it, dirSpec) })
    fun chmod(p: String, fileSpec: String, dirSpec: String) = chmod(Path.of(p), fileSpec, dirSpec)

    /** Sets exact modes through a whole tree: [filePerms] for files, [dirPerms] for directories. */
    fun chmod(p: Path, filePerms: Set<PosixFilePermission>, dirPerms: Set<PosixFilePermission>) =
        chmodTree(path(p), { Files.setPosixFilePermissions(it, filePerms) }, { Files.setPosixFilePermissions(it, dirPerms) })

    private fun chmodTree(root: Path, onFile: (Path) -> Unit, onDir: (Path) -> Unit) {
        val all = Files.walk(root).use { s -> s.collect(Collectors.toList()) }
        for (p in all) {
            if (Files.isSymbolicLink(p) && (symLinkFollowing == SymlinkFollowing.NEVER_FOLLOW || !Files.exists(p))) continue
            if (Files.isDirectory(p)) onDir(p) else onFile(p)
        }
    }

    private fun applyMode(p: Path, spec: String) {
        if (spec.isBlank()) return
        if (spec.all { it in '0'..'7' }) {
            val mode = spec.toInt(8)
            Files.setPosixFilePermissions(p, PosixFilePermission.values().filter { mode and (1 shl (8 - it.ordinal)) != 0 }.toSet())
            return
        }
        val perms = Files.getPosixFilePermissions(p).toMutableSet()
        for (clause in spec.split(',')) {
            val m = Regex("([ugoa]*)([+=-])([rwxX]*)").matchEntire(clause.trim()) ?: throw IllegalArgumentException("Bad mode: $spec")
            val who = m.groupValues[1].ifEmpty { "a" }.let { if ('a' in it) "ugo" else it }
            val isDir = Files.isDirectory(p)
            val anyExec = perms.any { it.name.endsWith("EXECUTE") }
            val bits = m.groupValues[3].mapNotNull { c -> if (c == 'X' && !isDir && !anyExec) null else if (c == 'X') 'x' else c }
            val affected = who.flatMap { w -> bits.map { b -> permission(w, b) } }
            when (m.groupValues[2]) {
                "+" -> perms += affected
                "-" -> perms -= affected.toSet()
                "=" -> { perms.removeAll { p -> who.any { w -> "rwx".any { b -> permission(w, b) == p } } }; perms += affected }
            }
        }
        Files.setPosixFilePermissions(p, perms)
    }

    private fun permission(who: Char, bit: Char): PosixFilePermission =
        PosixFilePermission.valueOf((when (who) { 'u' -> "OWNER"; 'g' -> "GROUP"; else -> "OTHERS" }) + "_" +
            (when (bit) { 'r' -> "READ"; 'w' -> "WRITE"; else -> "EXECUTE" }))

    // --- Archives, attributes, hashes ---

    /** Writes the contents of [srcDir] to a tar file, compressed as its name says (.tar.gz, .tar.xz, .tar.bz2), entries named `./...`. */
    fun tar(srcDir: Path, dest: Path) {
        Files.createDirectories(path(dest).parent)
        Archives.writeTar(path(srcDir), path(dest), tarOptions, symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW, dotPrefix = true)
    }

    /** A user extended attribute of a file, or null when it has none of that name. */
    fun xattr(p: Path, name: String): String? {
        val view = Files.getFileAttributeView(path(p), UserDefinedFileAttributeView::class.java)
        if (name !in view.list()) return null
        val buf = ByteBuffer.allocate(view.size(name))
        view.read(name, buf)
        return String(buf.array(), 0, buf.position(), Charsets.UTF_8)
    }

    fun xattr(p: Path, name: String, value: String) {
        Files.getFileAttributeView(path(p), UserDefinedFileAttributeView::class.java).write(name, ByteBuffer.wrap(value.toByteArray()))
    }

    /** The hex digest of a file by a JCA algorithm name (MD5, SHA-1, SHA-256, SHA-512), or its `fingerprint`. */
    fun hash(p: Path, algorithm: String): String {
        if (algorithm == "fingerprint") return fingerprint(path(p))
        val digest = MessageDigest.getInstance(algorithm)
        Files.newInputStream(path(p)).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256(p: Path): String = hash(p, "SHA-256")

    // --- Network ---

    /** Downloads [uri] to [dest], by default a file named after the URL's last path segment in the current directory. */
    fun wget(uri: URI, dest: Path? = null): Path {
        val target = dest?.let { path(it) } ?: path(uri.path.substringAfterLast('/').ifEmpty { "index" })
        Files.createDirectories(target.parent)
        if (uri.scheme == "file") return Files.copy(Path.of(uri), target, REPLACE_EXISTING)
        val label = "Downloading ${target.name}"
        val response = client().send(HTTP.httpRequest(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
        response.body().use { body ->
            if (response.statusCode() !in 200..299)
                throw HTTPException(response.statusCode(), uri, String(body.readNBytes(4096)))
            val total = response.headers().firstValueAsLong("Content-Length").orElse(-1)
            Files.newOutputStream(target).use { out -> copyWithProgress(body, out, label, total) }
        }
        return target
    }

    fun wgetAsString(uri: URI): HttpResponse<String> =
        client().send(HTTP.httpRequest(uri).GET().build(), HttpResponse.BodyHandlers.ofString())

    @Volatile
    private var httpClient: Pair<Long, HttpClient>? = null

    private fun client(): HttpClient {
        val timeout = wgetOptions.connectTimeoutSeconds
        httpClient?.let { if (it.first == timeout) return it.second }
        return HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(timeout))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
            .also { httpClient = timeout to it }
    }

    private fun copyWithProgress(input: InputStream, out: java.io.OutputStream, label: String, total: Long) {
        val buf = ByteArray(65536)
        var done = 0L
        var lastReport = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            done += n
            if (total > 0 && (done - lastReport > total / 100 || done == total)) {
                progressTracker.report(ProgressReport.create(label, total, done, ProgressReport.Units.BYTES))
                lastReport = done
            }
        }
    }

    // --- Programs ---

    /**
     * Runs a command line through the system shell. Redirections at its end say where output goes: `>file`,
     * `>log:trace|debug|info|warn|error`, `>System.out`, `2>` the same for standard error, and `>return:string`
     * to return standard output as the result (otherwise null). Output not redirected goes to the debug log.
     * A non-zero exit throws [SubprocessFailed], whose message holds all the output.
     */
    operator fun invoke(command: String): Any? {
        val (cmd, redirects) = splitRedirects(command)
        val out = run(null, cmd, redirects)
        return if (redirects.any { it.first == 1 && it.second == "return:string" }) out.trimEnd() else null
    }

    /** Runs a command line and returns its standard output as a String, or as a List<String> of its lines. */
    @JvmName("invokeForResult")
    inline fun <reified T> invoke(command: String): T {
        val out = runForOutput(command)
        @Suppress("UNCHECKED_CAST")
        return when (T::class) {
            List::class -> out.lines().dropLastWhile { it.isEmpty() } as T
            else -> out as T
        }
    }

    @PublishedApi
    internal fun runForOutput(command: String): String {
        val (cmd, redirects) = splitRedirects(command)
        return run(null, cmd, redirects)
    }

    /** Runs a program with these arguments, without the shell's parsing, and returns its standard output. */
    fun command(vararg args: String): String = run(args.toList(), args.joinToString(" "), emptyList())

    private fun splitRedirects(command: String): Pair<String, List<Pair<Int, String>>> {
        var rest = command.trimEnd()
        val redirects = ArrayList<Pair<Int, String>>()
        while (true) {
            val m = Regex("""\s(2?)>(\S+)$""").find(rest) ?: break
            redirects.add(0, (if (m.groupValues[1] == "2") 2 else 1) to m.groupValues[2])
            rest = rest.substring(0, m.range.first).trimEnd()
        }
        return rest to redirects
    }

    private fun run(argv: List<String>, redirects: List<Pair<Int, String>>?): String =
        run(argv, argv.joinToString(" "), redirects ?: emptyList())

    private fun run(argv: List<String>?, display: String, redirects: List<Pair<Int, String>>): String {
        val command = when {
            remote != null -> sshCommand("cd '${cwd}' && " + (argv?.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" } ?: display))
            argv != null -> argv
            CurrentOperatingSystem.isRunningOnWindows() -> listOf("cmd", "/c", display)
            else -> listOf("/bin/sh", "-c", display)
        }
        val workDir = if (remote != null) Path.of(".").toAbsolutePath() else cwd
        return exec(ProcessBuilder(command).directory(workDir.toFile()), display, redirects)
    }

    /** Runs a process, sending each line of its output where [redirects] say, and returns its standard output. */
    private fun exec(pb: ProcessBuilder, display: String, redirects: List<Pair<Int, String>>): String {
        Logger.debug { "Running: $display" }
        val process = pb.start()
        if (pb.redirectInput() == ProcessBuilder.Redirect.PIPE) process.outputStream.close()
        val combined = StringBuffer()
        val raw = arrayOf(ByteArrayOutputStream(), ByteArrayOutputStream())
        fun pump(stream: InputStream, fd: Int) = thread(isDaemon = true) {
            val targets = redirects.filter { it.first == fd }.map { it.second }
                .flatMap { if (it == "&1") redirects.filter { r -> r.first == 1 }.map { r -> r.second } else listOf(it) }
                .ifEmpty { listOf("log:debug") }
            stream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    combined.append(line).append('\n')
                    synchronized(raw) { raw[fd - 1].write((line + "\n").toByteArray()) }
                    for (t in targets) when {
                        t.startsWith("log:") -> log(t.removePrefix("log:"), line)
                        t == "System.out" -> println(line)
                        t == "System.err" -> System.err.println(line)
                    }
                }
            }
        }
        val pumps = listOf(pump(process.inputStream, 1), pump(process.errorStream, 2))
        val exit = process.waitFor()
        pumps.forEach { it.join() }
        for ((fd, t) in redirects) {
            if (t.startsWith("log:") || t.startsWith("System.") || t.startsWith("return:") || t.startsWith("&")) continue
            val file = path(t)
            Files.createDirectories(file.parent)
            Files.write(file, raw[fd - 1].toByteArray())
        }
        if (exit != 0) throw SubprocessFailed(display, exit, combined.toString())
        return raw[0].toString(Charsets.UTF_8)
    }

    private fun log(level: String, line: String) = when (level) {
        "trace" -> Logger.trace(line)
        "info" -> Logger.info(line)
        "warn" -> Logger.warn(line)
        "error" -> Logger.error(line)
        else -> Logger.debug(line)
    }

    override fun close() {
        for (t in temps.toList()) deleteTree(t)
        temps.clear()
    }

    override fun toString(): String = if (remote != null) "Shell(ssh://${remote.target}:${remote.port}$cwd)" else "Shell($cwd)"

    companion object {
        /** A shell in [dir], which is made if missing. */
        @JvmStatic
        fun at(dir: Path): Shell {
            val abs = dir.toAbsolutePath().normalize()
            Files.createDirectories(abs)
            return Shell(abs, null)
        }

        /** A shell at a local path, or on another machine for `ssh://user@host[:port][/dir]`. */
        @JvmStatic
        fun at(location: String): Shell {
            if (!location.startsWith("ssh://")) return at(Path.of(location))
            val uri = URI(location)
            val remote = Remote(uri.userInfo, uri.host, if (uri.port > 0) uri.port else 22)
            return Shell(Path.of(uri.path?.ifEmpty { null } ?: "."), remote)
        }

        private fun deleteTree(p: Path) {
            if (!Files.exists(p, NOFOLLOW_LINKS)) return
            if (Files.isDirectory(p, NOFOLLOW_LINKS)) {
                Files.walk(p).use { s -> s.sorted(Comparator.reverseOrder()).collect(Collectors.toList()) }.forEach {
                    if (!Files.isSymbolicLink(it)) it.toFile().setWritable(true)
                    Files.deleteIfExists(it)
                }
            } else Files.delete(p)
        }
    }
}
