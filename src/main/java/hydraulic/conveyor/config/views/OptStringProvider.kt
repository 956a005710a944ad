/*
 * Supplies the delegate for a nullable String property on thisOpt. The lookup uses the property's
 * kebab-case name, with leading underscores removed first.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptStringProvider(
    private val preread: Boolean,
    private val thisOpt: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    /**
     * Kotlin calls this once for each delegated property while the owning object initialises, not
     * on every access.
     */
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread the value is fixed at initialisation. Otherwise only the config and key are
        // kept.
        return if (preread) OptStringValueProperty(thisOpt.read(key, typeTokenOf<String?>().type))
        else OptStringFallbackProperty(thisOpt, key)
    }
}
