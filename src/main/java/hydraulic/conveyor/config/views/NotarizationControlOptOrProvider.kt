/*
 * Binds a Boolean property to a config path taken from its name. With preread, the config is read
 * once in provideDelegate and the result is frozen in a value delegate. Otherwise a reader reads
 * the config on every access. Both fall back to default when read gives null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class NotarizationControlOptOrProvider<T, D>(
    private val preread: Boolean,
    private val config: Config,
    private val default: Boolean,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {

    // The config path is the property name without leading underscores, in kebab-case.
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, Boolean> =
        property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE).let { path ->
            if (preread) {
                // This runs once per delegated property, so any exception from read surfaces when
                // the property is set up rather than on first access.
                val value = read(
                    config,
                    path,
                    NotarizationControlOptOrType().type,
                ) ?: default
                NotarizationControlOptOrValue(value)
            } else
                NotarizationControlOptOrReader(config, path, default)
        }
}
