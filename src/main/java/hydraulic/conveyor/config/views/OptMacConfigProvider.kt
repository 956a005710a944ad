/*
 * Produces the delegate for a nullable MacConfig property over thisOpt. The key is the property
 * name, kebab-cased once leading underscores are stripped.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptMacConfigProvider(
    private val preread: Boolean,
    private val thisOpt: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, MacConfig?>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, MacConfig?> {
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread, the value is read once when the property is initialised, and a null result
        // is stored as it is. Without preread, nothing is read here and the Config itself is
        // handed over.
        return if (preread) OptMacConfigValueProperty(thisOpt.read(key, typeTokenOf<MacConfig?>().type))
        else OptMacConfigFallbackProperty(thisOpt, key)
    }
}
