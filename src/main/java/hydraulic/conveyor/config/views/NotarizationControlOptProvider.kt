/*
 * Binds a nullable Int property to a config path taken from its name. With preread, the value is
 * read once in provideDelegate and held. Otherwise a reader looks it up on each access. No default
 * applies, so a null from read reaches the caller.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class NotarizationControlOptProvider<T, D>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Int?>> {

    // The config path is the property name without leading underscores, in kebab-case.
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, Int?> =
        property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE).let { path ->
            if (preread) {
                // Any exception from read is thrown here, when the property is delegated.
                NotarizationControlOptValue(
                    read(config, path, NotarizationControlOptType().type),
                )
            } else
                NotarizationControlOptReader(config, path)
        }
}
