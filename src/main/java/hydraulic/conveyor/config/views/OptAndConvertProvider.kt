/*
 * Builds a delegate for an optional converted value. It reads the kebab-cased key as type through
 * ConfigReaders, and convert runs once on a non-null result when the delegate is created. An
 * absent key yields null without calling convert.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads an optional value of [type], keyed by the kebab-cased property name, and passes it through [convert].
 * Conversion failures are reported as bad config values.
 */
class OptAndConvertProvider(
    private val thisOptAndConvert: Config,
    private val type: Type,
    private val convert: (Any) -> Any?
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, ElectronConfig.AsarOptions?>>{
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, ElectronConfig.AsarOptions?> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val o = ConfigReaders.read(thisOptAndConvert, name, type)
        val raw = if (o != null) {
            try {
                convert(o)
            } catch (e: Exception) {
                // Any conversion exception becomes ConfigException.BadValue, which names the key
                // and keeps the cause. With no message, a key of asar gives "asar failed
                // validation (IllegalStateException)".
                throw ConfigException.BadValue(
                    name, e.message ?: "${name} failed validation (${e.javaClass.simpleName})", e
                )
            }
        } else {
            null
        }
        // The cast runs on every get, so convert must return an AsarOptions or null.
        return ReadOnlyProperty { _, _ -> raw as ElectronConfig.AsarOptions? }
    }
}
