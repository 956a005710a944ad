/*
 * Turns the JVM section of a Typesafe Config tree into typed packaging settings exposed through
 * IJVMConfig. Most properties are delegates that read or convert one key of obj. The nested GUI,
 * CLI, Mac and Windows blocks become their own view objects. The init block runs after gui and cli
 * are declared, so it can check launcher names as the object is built and report a clash with the
 * section's origin.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigRenderOptions
import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optAndConvertOr
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.utils.error.UserError
import java.nio.file.Path

class JVMConfig(private val obj: Config, internal val initialOrigin: ConfigOrigin, appConfig: AppConfig) : IJVMConfig {
    override val stripDebugInfo: Boolean by req(obj)

    override val gui by reqAndConvert(obj) { it: Config -> Launcher(it) }

    override val cli by optAndConvert(obj) { it: List<Config> -> it.map { Launcher(it) } }

    init {
        // Launcher names must not clash with each other (case-insensitively), including the GUI launcher.
        cli?.let { commands ->
            val cliNames = HashSet<String>()

            // The GUI launcher claims its exeName, or the app's display name when it has none, so
            // no CLI launcher can reuse that name.
            gui.exeName?.lowercase()?.let { cliNames.add(it) } ?: cliNames.add(appConfig.displayName.lowercase())

            for (command in commands) {
                val commandName = command.exeName?.lowercase()
                // CLI launchers without an exeName are skipped, so only explicit names are
                // compared; a GUI exeName "Tool" and a CLI exeName "tool" collide.
                if (commandName != null) {
                    if (!cliNames.add(commandName)) {
                        throw ConfigException.BadValue(initialOrigin, "app.jvm", "Two or more launchers have conflicting names: $commandName")
                    }
                }
            }
        }
    }

    /**
     * Values of any type are flattened to strings through unwrapped().toString(), so the number 1
     * becomes "1".
     */
    override val systemProperties by reqAndConvert(obj) { it: Config ->
        it.entrySet().associate { entry -> entry.key to entry.value.unwrapped().toString() }
    }
    override val constantAppArguments: List<String> by req(obj)
    override val jlinkFlags: List<String> by req(obj)
    override val modules: Set<String> by req(obj)
    override val fileEncoding: String? by opt(obj)
    override val unwantedJDKFiles: List<String> by req(obj)
    override val extractNativeLibraries: Boolean by req(obj)

    /**
     * Each key becomes a certificate alias and its value a file path; an absent section gives an
     * empty list.
     */
    val additionalCACerts by optAndConvertOr(obj, emptyList()) { it: Config ->
        it.entrySet().map { entry -> AdditionalCACert(entry.key, Path.of(entry.value.unwrapped().toString())) }
    }

    override val mac by reqAndConvert(obj) { it: Config -> Mac(it) }
    override val windows by reqAndConvert(obj) { it: Config -> Windows(it) }

    /**
     * Keeps the simple class name, drops any nested part after '$' and a trailing "Kt", then
     * applies kebab casing; "com.example.Outer$Inner" reduces to "Outer" and "com.example.MainKt"
     * to "Main".
     */
    internal fun classNameToExeName(mainClass: String): String {
        return mainClass
            .substringAfterLast('.')
            .substringBefore('$')
            .removeSuffix("Kt")
            .toCasingStyle(CasingStyle.KEBAB_CASE)
    }

    /**
     * Reads a string set under the machine's string form plus ".options"; a missing path raises a
     * UserError rather than returning null.
     */
    override fun getOptions(forMachine: Machine): Set<String> {
        val path = "${forMachine}.options"
        return UserError.verifyNotNull(ConfigReaders.read(obj, path), "Config path $path is missing.")
    }

    fun inputsFor(machine: Machine): List<InputDefinition>? = obj.inputsFor(machine, initialOrigin)

    data class AdditionalCACert(val alias: String, val certificate: Path)

    class Launcher(private val obj: Config): IJVMConfig.Launcher {
        override val mainClass: String? by opt(obj)
        override val exeName: String? by opt(obj)
        // Defaults to the single pattern "*.jar" when the key is unset.
        override val classPath by optOr(obj, listOf("*.jar"))
        override val console: Boolean? by opt(obj)

        // Ignores forMachine and reads the launcher's own "options" key, giving an empty set when
        // it is missing.
        override fun getOptions(forMachine: Machine): Set<String> = ConfigReaders.read(obj, "options") ?: emptySet()
    }

    inner class Mac(obj: Config): IJVMConfig.Mac {
        /**
         * The plist block is stored as concise JSON text rendered from its config object.
         */
        override val plist by reqAndConvert(obj) { it: Config -> it.root().render(ConfigRenderOptions.concise()) }
    }

    inner class Windows(obj: Config): IJVMConfig.Windows {
        /**
         * Defaults to true when the key is absent.
         */
        override val overrideAPPDATAEnv by optOr(obj, true)
    }

    companion object {
        const val DETECT_TOKEN = "detect"
    }
}
