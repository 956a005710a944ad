/*
 * Installs the server .deb produced by DebianServerPackageTask on each host listed in the deploy
 * config, over SSH as root. For each host it copies the package into /root/.conveyor-uploads, runs
 * apt install on it, and removes that upload directory on success. An apt failure is written to a
 * per-host file in the local output directory and reported, and then the loop moves on to the next
 * host.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.progress.api.ProgressReport

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DeployConfig
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import kotlin.io.path.isRegularFile

@LinuxMachineScope
class DeploymentTask(appConfig: AppConfig, private val serverPackageTask: DebianServerPackageTask) : BuildTask {
    private val config = appConfig.deploy

    override fun build(sh: Shell) {
        UserError.verify(
            config.via == DeployConfig.DeploymentTransport.SSH_DEB,
            "Only ssh-deb deployment is supported at this time."
        )

        // The server package must already be built as a regular file; otherwise check throws
        // IllegalStateException.
        check(serverPackageTask.result.isRegularFile())

        val tracker = sh.progressTracker

        // Upload the deb over SSH.
        for (targetHost in config.to) {
            tracker.report(ProgressReport.createIndeterminate("Connecting to $targetHost"))

            // The login user is fixed as root in the URL, and the whoami check below confirms the
            // remote side agrees.
            val ssh = Shell.at("ssh://root@$targetHost")

            ssh trackProgressWith tracker

            // whoami output ends with a newline, which would otherwise make the comparison with
            // "root" fail.
            val user = (ssh.invoke("whoami >return:string") as String).trimEnd()
            UserError.verify(user == "root", "At this time you can only deploy as the root user, sorry (on $targetHost you are '$user').")

            val targetDir = with(ssh) { ssh.path("/root").verifyIsExistingDirectory() / ".conveyor-uploads" }
            ssh.cd(targetDir)
            val targetFileName = serverPackageTask.result.fileName.toString()
            ssh.cp(serverPackageTask.result, targetFileName)
            tracker.report(ProgressReport.createIndeterminate("Installing on $targetHost"))

            // Capture stdout/stderr and don't print unless error with apt.
            try {
                // The ./ prefix makes apt install the uploaded file instead of looking up a
                // package by name, and --allow-downgrades lets an older version replace a newer
                // one.
                ssh.invoke("apt install -y --allow-downgrades ./$targetFileName >log:debug")
                tracker.report(ProgressReport.createIndeterminate("Cleaning up"))
                ssh.rm(targetDir)  // Only if successful.
            } catch (e: SubprocessFailed) {
                val logFile = "$targetHost-apt-failure.txt"
                sh.write(logFile, e.message!!)
                PrintUtils.printError(
                    "apt install failed on $targetHost, the package has been left in ${targetDir}\n" +
                    "Please consult $logFile in the output directory.",
                    e
                )
            }
        }
    }
}
