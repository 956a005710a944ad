/*
 * Provides the read-only String delegate for a property whose config key comes from the property
 * name. With preread set, the key is read at once using the type held by
 * JVMConfigLauncherSpecialOptDefault1Type; otherwise the config and key pass unread to the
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

class JVMConfigLauncherSpecialOptDefault1<T, D:Any>(
    private val preread: Boolean,
    private val config: Config
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    /**
     * Kotlin calls this once per delegated property as its owner initialises, so the key is fixed
     * from then on.
     */
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        // Leading underscores are not part of the config key.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val result =
            if (preread) {
                JVMConfigLauncherSpecialOptDefault1Preread(read(config,name, JVMConfigLauncherSpecialOptDefault1Type().type))
            } else {
                JVMConfigLauncherSpecialOptDefault1Deferred(config, name)
            }
        return result
    }
}
