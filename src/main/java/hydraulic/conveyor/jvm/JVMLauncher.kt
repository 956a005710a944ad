package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.patchBinary
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.putNullTerminatedString
import java.nio.BufferOverflowException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING

/**
 * A native executable that starts a JVM app: [launcherName] in the app, for [machine], running [jvmConfig]'s main
 * class. [willSign] says whether the app's code is signed afterwards, [aggressiveUpdates] whether the macOS app checks
 * for updates on every start, [consoleMode] whether a Windows launcher is a console program and [overrideAPPDATAEnv]
 * whether it points APPDATA at the app's own folder.
 */
data class JVMLauncher(
    val launcherName: String,
    val machine: Machine,
    val jvmConfig: IJVMConfig.Launcher,
    val willSign: Boolean,
    val aggressiveUpdates: Boolean = false,
    val consoleMode: Boolean = false,
    val overrideAPPDATAEnv: Boolean = true,
) {
    /**
     * Copies the launcher for [machine] from `app.dir/launchers/<os>/<cpu>/` to [dest] and burns into it, as
     * NUL-terminated strings ending with an empty one, the path of the JVM library relative to [dest]'s directory and
     * the JVM [options].
     */
    fun writeTo(dest: Path, jvmLibraryPath: String, options: List<String>) {
        // Files.copy fails when the parent directory is missing, and toAbsolutePath gives a bare
        // file name a parent to create.
        Files.createDirectories(dest.toAbsolutePath().parent)
        Files.copy(sourceFor(machine), dest, REPLACE_EXISTING)
        patchBinary(dest, BURNED_IN_DATA_TOKEN, BURNED_IN_DATA_SIZE) { buffer ->
            try {
                (listOf(jvmLibraryPath) + options + "").forEach { buffer.putNullTerminatedString(it) }
            } catch (e: BufferOverflowException) {
                // The library path, every option and the terminating NULs all count toward the
                // limit. An overflow means the whole list is too long, not one option.
                throw UserError("The JVM options of $launcherName don't fit in the launcher's $BURNED_IN_DATA_SIZE bytes.")
            }
        }
        // Files.copy without COPY_ATTRIBUTES need not keep the execute bit. This sets it for
        // everyone, not only the owner.
        dest.toFile().setExecutable(true, false)
    }

    companion object {
        const val BURNED_IN_DATA_TOKEN = "BURNED_IN_DATA 320BAD5B-F9E9-4C07-8374-D6DF5D95B98F"
        /**
         * The byte budget for the burned-in strings, NULs included. For example, a 20-byte library
         * path takes 21 bytes.
         */
        const val BURNED_IN_DATA_SIZE = 16384

        /** The launcher binary for [machine] in app.dir (the app.dir system property must be set). */
        fun sourceFor(machine: Machine): Path = Path.of(System.getProperty("app.dir"), "launchers", machine.os.identifier,
            machine.cpu.identifier, if (machine.os == OperatingSystems.Windows) "launcher.exe" else "launcher")
    }
}
