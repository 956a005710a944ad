package hydraulic.conveyor.tasks.electron

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.factory.builds.BuildContext
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.exists
import kotlin.io.path.relativeTo

fun moveOrBuildASAR(shell: Shell, buildContext: BuildContext, config: ElectronConfig, baseDirectory: String): Unit = with(shell) {
    val appDir = path("$baseDirectory/app")
    val preBuiltASAR = appDir / "app.asar"
    if (Files.isRegularFile(preBuiltASAR)) {
        // An app.asar already exists, just move it rather than rebuilding.
        mv(preBuiltASAR, baseDirectory)
        val unpacked = appDir / "app.asar.unpacked"
        if (Files.isDirectory(unpacked))
            mv(unpacked, "$baseDirectory/app.asar.unpacked")

        // An app directory that held other files beside app.asar is left in place, and only an
        // empty one is removed.
        if (ls(appDir).isEmpty()) {
            // Remove the now empty app directory.
            rm(appDir)
        }
        return
    }

    // We are building the asar file and need to check the input
    val hasNodeModules = Files.isDirectory(appDir / "node_modules")
    if (hasNodeModules) cd(appDir) {
        val npmVersion = try {
            invoke<String>("npm --version").trim()
        } catch (t: Throwable) {
            if (t is UserError) throw t
            // A failed npm subprocess becomes a UserError that asks whether npm is installed, and
            // any other throwable is rethrown unchanged.
            if (SubprocessFailed::class.java.isInstance(t)) {
                throw UserError("Unable to determine the installed version of NPM. Do you have it installed?", t)
            }
            throw t
        }
        // The major version is the text before the first dot, and anything non-numeric counts as
        // 0. For example "6.14.4" gives 6 and warns, while "10.2.0" gives 10 and does not.
        if ((npmVersion.substringBefore(".").toIntOrNull() ?: 0) < 7)
            PrintUtils.warnOnce("You seem to be using an unsupported version of npm ($npmVersion). Consider upgrading to a newer version.")

        // The symlink check below runs with --package-lock-only, so it needs a lock file. A lock
        // file created only for that check is deleted again afterwards.
        val lockPreexists = path("package-lock.json").exists()
        if (!lockPreexists) {
            // User didn't provide a lock file, so let's do that.
            invoke("npm --silent i --package-lock-only")
        }

        // Symbolically linked dependencies must be installed as regular dependencies.
        val displayError = "You can use `npm i --install-links` to install those nodes as regular dependencies:"
        val symLinks = invoke<List<String>>("npm ls --link --parseable --omit=dev --package-lock-only")
        // The first parseable line is the app root itself, and each later line is made relative to
        // it. For example "<root>/node_modules/foo" becomes "foo".
        val rootPath = symLinks.first()
        val nonRootSymLinks = symLinks.drop(1).map {
            val relative = it.removePrefix(rootPath).replace("\\", "/")
            relative.removePrefix("/node_modules/")
        }
        if (nonRootSymLinks.isNotEmpty()) {
            throw UserError("Nodes set as symbolic links are not supported. $displayError\n" + nonRootSymLinks.bulletedList())
        }

        // This is skipped when the UserError above is thrown, so the generated lock file stays on
        // disk in that case.
        if (!lockPreexists) {
            // Restore state.
            rm("package-lock.json")
        }
    }

    // Nothing to prune in an app that has no node_modules!
    if (hasNodeModules && config.prune) {
        try {
            progressTracker?.report(ProgressReport.createIndeterminate("Pruning dev only nodes"))
            cd(appDir) {
                invoke("npm --silent prune --omit=dev >log:info")
            }
        } finally {
            // The finally marks the step complete even when pruning fails, so the indeterminate
            // report never stays open.
            progressTracker?.report(ProgressReport.create("Pruning dev only nodes", 1, 1))
        }
    }

    // When no asar config is set, the app directory stays unpacked and nothing more happens.
    val asarInfo = config.asar ?: return
    NPXRunner.with(buildContext.cache, "@electron/asar@${asarInfo.version}") {
        val args = buildList {
            if (asarInfo.ordering != null)
                add("'--ordering=${asarInfo.ordering!!.toAbsolutePath()}'")
            for (file in asarInfo.unpack)
                add("'--unpack=$file'") // It can be a glob so keep the quotes.
            for (dir in asarInfo.unpackDir)
                add("'--unpack-dir=$dir'")
        }.joinToString(" ")
        // This only warns. Symlinks are still packed into the archive.
        checkForSymlinks(appDir) // If symlinks are found, warn the user.
        try {
            progressTracker?.report(ProgressReport.createIndeterminate("Generating app.asar"))
            invoke(npx("@electron/asar p $args '$appDir' '$baseDirectory/app.asar'"))
        } finally {
            progressTracker?.report(ProgressReport.create("Generating app.asar", 1, 1))
        }

        // Done generating the asar file, remove the app dir.
        rm(appDir)
    }
}

private fun Shell.checkForSymlinks(appDir: Path) {
    // parallelWalk may call back from several threads, so the collected paths go in a concurrent
    // queue.
    val symLinks = ConcurrentLinkedQueue<Path>()
    parallelWalk(appDir) { file ->
        if (Files.isSymbolicLink(file)) {
            symLinks.add(file.relativeTo(appDir))
        }
    }
    if (symLinks.isNotEmpty()) {
        val message = "The following files are symbolic links. When packaged in an ASAR archive, they might not " +
                "work correctly in Windows. You might want to remove them from your inputs:\n" +
                symLinks.bulletedList()
        PrintUtils.warnOnce(message)
    }
}
