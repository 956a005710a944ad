package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.cryptography.RootEntropy
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Binds a delegated property to a required config key and converts the read value to RootEntropy
 * once, when the delegate is provided.
 */
internal class ReqAndConvertProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> RootEntropy
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, RootEntropy>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, RootEntropy> {
        // Leading underscores are dropped before kebab-casing, so "_fooBar" maps to "foo-bar".
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val raw: Any = config.read(key, type)
                ?: throw ConfigException.Missing(config.origin(), key)
        // Conversion failures are reported against the origin of the offending value.
        val converted = try {
            // Conversion runs eagerly, so a bad value fails when the owning object is built, not
            // on first access.
            convert(raw)
        } catch (e: Exception) {
            throw ConfigException.BadValue(
                    config.getValue(key).origin(),
                    key,
                    e.message ?: "$key failed validation (${e.javaClass.simpleName})",
                    e
            )
        }
        // Every read returns the same value converted once.
        return ReadOnlyProperty { _, _ -> converted }
    }
}
