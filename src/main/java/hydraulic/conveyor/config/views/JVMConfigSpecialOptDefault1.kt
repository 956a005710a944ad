/*
 * Returns a String property delegate for the config key derived from the property name, e.g.
 * __main becomes main. Preread mode reads now, using JVMConfigSpecialOptDefault1Type's type, and
 * stores the result; otherwise the config and key are kept unread in the deferred delegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigSpecialOptDefault1<T, D:Any>(
    private val preread: Boolean,
    private val config: Config
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    /**
     * Runs once for each delegated property, at owner initialisation.
     */
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        // Leading underscores are not part of the config key.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val result =
            if (preread) {
                JVMConfigSpecialOptDefault1Preread(read(config,name, JVMConfigSpecialOptDefault1Type().type))
            } else {
                JVMConfigSpecialOptDefault1Deferred(config, name)
            }
        return result
    }
}
