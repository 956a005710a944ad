// Stand-in for the maker's config library (hydraulic.config): only the members this program calls, on top of Typesafe Config.
package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigIncluderFile
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import hydraulic.utils.error.UserError
import java.io.File

/**
 * Resolves `include` statements. An include of "#!command" runs the command in the current directory and
 * includes what it prints, in [Mode.EXECUTE], or nothing in [Mode.IGNORE]. Other includes are read as usual,
 * relative to the including file; a required one that is missing goes to the [handleMissingFiles] handler,
 * when there is one, and counts as empty.
 */
class ExecIncluder(private val mode: Mode = Mode.EXECUTE) : ConfigIncluder, ConfigIncluderFile {
    enum class Mode { EXECUTE, IGNORE }

    private var missingFileHandler: ((ConfigException) -> Unit)? = null

    fun handleMissingFiles(handler: (ConfigException) -> Unit): ExecIncluder = apply { missingFileHandler = handler }

    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder = this

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        if (what.startsWith("#!")) return if (mode == Mode.IGNORE) empty(what) else execute(what.removePrefix("#!"), context.parseOptions())
        return handlingMissing(what) { context.relativeTo(what)?.parse(options(context)) ?: empty(what) }
    }

    override fun includeFile(context: ConfigIncludeContext, what: File): ConfigObject =
        handlingMissing(what.path) { ConfigFactory.parseFile(what, options(context)).root() }

    private fun options(context: ConfigIncludeContext) = context.parseOptions().setIncluder(this)

    private fun handlingMissing(what: String, block: () -> ConfigObject): ConfigObject = try {
        block()
    } catch (e: ConfigException.IO) {
        val handler = missingFileHandler ?: throw e
        handler(e)
        empty(what)
    }

    private fun execute(command: String, options: ConfigParseOptions): ConfigObject {
        val shell = if (System.getProperty("os.name").startsWith("Windows")) listOf("cmd", "/c") else listOf("sh", "-c")
        val process = ProcessBuilder(shell + command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0)
            throw UserError("The config include command `$command` failed with exit code ${process.exitValue()}.")
        return ConfigFactory.parseString(output, options.setOriginDescription(command).setIncluder(this)).root()
    }

    private fun empty(what: String) = ConfigFactory.empty(what).root()
}
