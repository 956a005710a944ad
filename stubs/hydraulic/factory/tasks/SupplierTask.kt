// Stand-in for the maker's task framework (hydraulic.factory.tasks): only the members this program calls.
package hydraulic.factory.tasks

import hydraulic.shell.Shell
import java.nio.file.Path

/** A task whose result is an object made in memory by [supply], once, when built or first asked for. */
abstract class SupplierTask<T> : BuildTaskWithResult<T> {
    private var supplied: Result<T>? = null

    abstract fun supply(shell: Shell): T

    @Synchronized
    override fun build(shell: Shell) {
        if (supplied == null) supplied = Result.success(supply(shell))
    }

    @Synchronized
    override fun getResult(): T {
        if (supplied == null) Shell.at(Path.of(".")).use { build(it) }
        return supplied!!.getOrThrow()
    }

    override fun summarize(): String = result.toString()
}
