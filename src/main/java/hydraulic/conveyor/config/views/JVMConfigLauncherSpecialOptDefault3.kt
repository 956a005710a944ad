/*
 * Creates a Boolean property delegate whose config key is the property name without leading
 * underscores, in kebab case. When preread is true the value is read immediately using
 * JVMConfigLauncherSpecialOptDefault3Type's type; when false, only the config and key go to the
 * deferred delegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigLauncherSpecialOptDefault3<T, D:Any>(
    private val preread: Boolean,
    private val config: Config
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, Boolean> {
        // Leading underscores are not part of the config key.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // The choice is made once per property, so switching preread changes when the read
        // happens.
        val result =
            if (preread) {
                JVMConfigLauncherSpecialOptDefault3Preread(read(config,name, JVMConfigLauncherSpecialOptDefault3Type().type))
            } else {
                JVMConfigLauncherSpecialOptDefault3Deferred(config, name)
            }
        return result
    }
}
