/*
 * Defines a Windows code signer that can also sign executables inside jars. Implementers supply
 * willSign, sign and signMSIX. The default signJarContents opens the jar as a zip file system and
 * collects each entry that isSignable accepts. Each entry is copied out to a temporary file beside
 * the jar, signed with sign and copied back over the entry.
 */
package hydraulic.conveyor.win

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators
import hydraulic.conveyor.osdetect.isFileAWindowsPEBinary
import hydraulic.conveyor.tasks.JarSigner
import hydraulic.factory.builds.Summarizable
import hydraulic.shell.Shell
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.copyTo
import kotlin.io.path.deleteExisting
import kotlin.io.path.name
import org.tinylog.kotlin.Logger

interface WindowsSigner : JarSigner, Summarizable {
    /**
     * When false, signJarContents returns without opening the jar.
     */
    val willSign: Boolean

    override fun summarize(): String = toString()

    /**
     * By default, only files recognised as PE binaries are signed inside jars.
     */
    fun isSignable(path: Path): Boolean =
        path.isFileAWindowsPEBinary()

    fun sign(file: Path)
    fun signMSIX(file: Path)

    override fun signJarContents(jarFile: Path, progress: ProgressReport.Tracker) {
        if (!willSign)
            return

        Logger.debug { "Signing contents of ${jarFile.fileName}" }
        FileSystems.newFileSystem(jarFile).use { zip ->
            val filesToSign = mutableListOf<Path>()

            // Paths are gathered first, so the tree is not changed while it is being walked.
            Files.walkFileTree(zip.rootDirectories.single(), object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (isSignable(file)) {
                        filesToSign.add(file)
                    }
                    return FileVisitResult.CONTINUE
                }
            })

            if (filesToSign.isEmpty())
                return   // no need to sign anything.

            Shell.at(Path.of(".")).use { sh ->
                with(sh) {
                    // The signing runs with a fresh temporary directory as the working directory.
                    cd(mktmp()) {
                        for (f in StreamsAndIterators.withProgress(filesToSign, progress, "Sign contents of ${jarFile.fileName}")) {
                            // The temp file sits next to the jar on the real disk. For app.jar and
                            // entry foo.dll it is app_jar_foo.dll.
                            val temp = jarFile.parent / (jarFile.name.replace(".", "_") + "_" + f.name)
                            f.copyTo(temp)
                            try {
                                sign(temp)
                                // Overwrites the entry inside the zip file system, which writes
                                // the jar when it is closed.
                                temp.copyTo(f, overwrite = true)
                            } finally {
                                // The temp copy is removed even if signing throws.
                                temp.deleteExisting()
                            }
                        }
                    }
                }
            }
        }
    }
}
