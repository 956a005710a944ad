package hydraulic.conveyor.tasks

import com.typesafe.config.ConfigObject
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.InputDefinition

/**
 * Imports the icon files that `app.<section>.icons` selects, or `app.icons` when the section has no such key. The
 * key holds inputs, as a string or a list like the other inputs keys, or an object whose optional `inputs` are the
 * files and whose `label` and `gradient` shape the icon generated when no file is selected. The label defaults to
 * the initials of the app's display name.
 */
class FetchIconsTask(build: ConveyorBuildContext, appConfig: AppConfig, section: String) : ConveyorLayoutTreeTask(build, 1) {
    /** [inputs] is null when the config names no icon files at all. */
    class IconDefinition(val inputs: List<InputDefinition>?, val generationOptions: GenerationOptions)

    /** [gradient] is `#RRGGBB` or `#RRGGBB;#RRGGBB`; null lets the generator pick one. */
    data class GenerationOptions(val label: String, val gradient: String?)

    val iconDefinition: IconDefinition = appConfig.config.let { config ->
        val key = if (config.hasPath("$section.icons")) "$section.icons" else "icons"
        /**
         * In Typesafe Config, hasPath is false for a key set to null, so such a key counts as
         * absent.
         */
        val value = if (config.hasPath(key)) config.getValue(key) else null
        /**
         * This is null when the key holds a string or a list, and then the whole key is read as
         * inputs.
         */
        val obj = (value as? ConfigObject)?.toConfig()
        val inputs = when {
            // With no key at all, inputs stay null and only the generation options apply.
            value == null -> null
            obj == null -> InputDefinition.fromConfig(key, config)
            else -> if (obj.hasPath("inputs")) InputDefinition.fromConfig("inputs", obj) else null
        }
        /**
         * The name is split on whitespace and the first letter of each word is uppercased: "my
         * cool app" gives "MCA", and a blank name gives an empty label.
         */
        val initials = appConfig.displayName.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString("") { it.take(1).uppercase() }
        IconDefinition(inputs, GenerationOptions(
            obj?.takeIf { it.hasPath("label") }?.getString("label") ?: initials,
            obj?.takeIf { it.hasPath("gradient") }?.getString("gradient")
        ))
    }

    override fun calculateImports() {
        // Selecting nothing is not an error: the rendered icons task then generates an icon.
        zeroImportsAreAnError = false
        // Null inputs import nothing, which the flag above allows.
        importFromInputDefinitions(iconDefinition.inputs ?: emptyList())
    }

    // The generated icon depends on the options too, so they are part of what the icon tasks' keys summarize.
    override val cacheKey get() = super.cacheKey + "\n\n## Generation options\n\n" + iconDefinition.generationOptions
}
