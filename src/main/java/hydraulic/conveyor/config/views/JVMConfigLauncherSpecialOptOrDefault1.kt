/*
 * Supplies a List<String> property delegate that falls back to a caller-given default. With
 * preread, the key is read now using JVMConfigLauncherSpecialOptOrDefault1Type's type and a null
 * result is replaced by default; otherwise config, key and default are handed unread to the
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

class JVMConfigLauncherSpecialOptOrDefault1<T, D:Any>(
    private val preread: Boolean,
    private val config: Config,
    private val default: T?
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<String>> {
        // Leading underscores are not part of the config key.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val result =
            if (preread) {
                // The elvis only covers a null read, and default is itself nullable, so the
                // preread value may still be null.
                JVMConfigLauncherSpecialOptOrDefault1Preread(read(config,name, JVMConfigLauncherSpecialOptOrDefault1Type().type) ?: default)
            } else {
                JVMConfigLauncherSpecialOptOrDefault1Deferred(config, name, default)
            }
        return result
    }
}
