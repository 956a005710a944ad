/*
 * Builds a String property delegate keyed by the kebab-case form of the property name. Either the
 * value is read now, with the type from JVMConfigLauncherSpecialOptDefault2Type, and wrapped in a
 * preread delegate, or config and key are stored in a deferred delegate without reading.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigLauncherSpecialOptDefault2<T, D:Any>(
    private val preread: Boolean,
    private val config: Config
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        // Leading underscores are not part of the config key.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // A preread delegate ties the read to owner construction; the deferred branch performs no
        // read here at all.
        val result =
            if (preread) {
                JVMConfigLauncherSpecialOptDefault2Preread(read(config,name, JVMConfigLauncherSpecialOptDefault2Type().type))
            } else {
                JVMConfigLauncherSpecialOptDefault2Deferred(config, name)
            }
        return result
    }
}
