package hydraulic.conveyor.tasks.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell

/** The AppUserModelID that Windows knows the installed app by (`<package family name>!<application id>`); printed when built. */
@WindowsOsScope
class AppUserModelIdTask(private val msixPackageIdentity: MSIXPackageIdentity) : BuildTaskWithResult<String>, CanRequireSigningKey {
    /**
     * The ID comes from the package identity alone, so nothing has to be built to know it. build
     * only prints it.
     */
    override fun getResult(): String = msixPackageIdentity.appUserModelID

    override fun build(shell: Shell) = PrintUtils.printInfo(result)

    override fun summarize(): String = result
}
