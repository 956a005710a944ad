/*
 * Binds a nullable String property to a config path derived from its name. With preread, read runs
 * once in provideDelegate and the result is held by a value delegate. Otherwise each get calls
 * read anew.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningScriptsOptProvider<T, D>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    // The config path is the property name without leading underscores, in kebab-case.
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, String?> =
        property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE).let { path ->
            if (preread) {
                // Errors from read surface here, at delegation; a null result is kept and later
                // returned unchanged.
                SigningScriptsOptValue(
                    read(config, path, SigningScriptsOptType().type),
                )
            } else
                SigningScriptsOptReader(config, path)
        }
}
