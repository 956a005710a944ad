/*
 * Signs Windows files by running user-configured shell command templates: signMSIX and sign choose
 * the MSIX or binary script, and runSigner inserts the file's quoted absolute path and runs the
 * result in a shell.
 */
package hydraulic.conveyor.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.nio.file.Path
import org.tinylog.kotlin.Logger

class ExternalWindowsSignerImpl(private val config: WindowsConfig.SigningScripts): WindowsSigner {

    /**
     * Stays true even when no binary script is set, because sign then only warns.
     */
    override val willSign = true


    override fun signMSIX(file: Path) {
        Logger.debug { "Signing MSIX $file" }
        // Throws a NullPointerException if no MSIX script is configured.
        runSigner(file, config.msix!!, "MSIX")
    }

    override fun sign(file: Path) {
        if (config.binary == null) {
            // User did not provide a binary signing script.
            PrintUtils.warnOnce("No script for signing Windows binaries specified (app.windows.sign.scripts.binary). Binaries won't be signed individually. Make sure your MSIX signing script can handle this.")
            return
        }
        runSigner(file, config.binary!!, "FILE")
    }


    private fun runSigner(file: Path, script: String, pathVar: String) {
        // A dollar sign followed by pathVar is replaced, e.g. "sign $FILE" for a.exe becomes sign
        // "/abs/a.exe".
        val command = script.replace("$${pathVar}", "\"${file.toAbsolutePath()}\"")
        Shell.at(Path.of(".")).use { shell ->
            try {
                // Send stdout and stderr to the log and also to System.out.
                shell.invoke("$command >log:info 2>log:error >System.out 2>System.out")
            } catch (e: SubprocessFailed) {
                // A failed signing command surfaces as a UserError carrying the subprocess
                // message.
                throw UserError(e.message!!)
            }
        }
    }

    override fun toString(): String =
        "Signing via user provided scripts:\n$config"
}
