/*
 * Supplies a Boolean property delegate with a fallback default. With preread, the kebab-case key
 * is read immediately using JVMConfigWindowsSpecialOptOrDefault1Type's type, and a null result is
 * replaced by default; otherwise the config, key and default are passed unread to the deferred
 * delegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigWindowsSpecialOptOrDefault1<T, D:Any>(
    private val preread: Boolean,
    private val config: Config,
    private val default: T?
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, Boolean> {
        // Leading underscores are not part of the config key.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val result =
            if (preread) {
                // A present value wins over default; default, being nullable, may still leave null
                // here.
                JVMConfigWindowsSpecialOptOrDefault1Preread(read(config,name, JVMConfigWindowsSpecialOptOrDefault1Type().type) ?: default)
            } else {
                JVMConfigWindowsSpecialOptOrDefault1Deferred(config, name, default)
            }
        return result
    }
}
