/*
 * Builds a delegate for a map-of-nullable-strings entry, read either immediately or on first
 * access, with defaultValue used when the reader yields null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class KeyStoreOrHsmDriverOptOrProvider<T, D>(
  private val preread: Boolean,
  private val thisOpt: Config,
  private val defaultValue: Map<String, String?>,
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, Map<String, String?>>> {
  override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, Map<String, String?>> {
    // Leading underscores are dropped and the rest becomes the kebab-case config key.
    val configKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

    // With preread the read happens here, during delegation, so any exception from ConfigReaders
    // is thrown while the owner is being initialised.
    return if(preread) {
      val x = ConfigReaders.read<Map<String, String?>>(thisOpt, configKey, KeyStoreOrHsmDriverOptOrType().type) ?: defaultValue
      KeyStoreOrHsmDriverOptOrFixed<T, Map<String, String?>>(x)
    } else {
      // Otherwise reading and defaulting are deferred until the property is first read.
      KeyStoreOrHsmDriverOptOrLazy<T, Map<String, String?>>(thisOpt, configKey, defaultValue)
    }
  }
}
