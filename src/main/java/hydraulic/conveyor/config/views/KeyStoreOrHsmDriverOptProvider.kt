/*
 * Creates a delegate for an optional String entry, reading it at delegation time when preread is
 * set and on first access otherwise.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class KeyStoreOrHsmDriverOptProvider<T, D>(
  private val preread: Boolean,
  private val thisOpt: Config
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String?>> {
  override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, String?> {
    // Leading underscores are dropped and the rest becomes the kebab-case config key.
    val configKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

    // Eager path: a null from the reader is kept as is, so the property reads null.
    return if(preread) {
      val x = ConfigReaders.read<String?>(thisOpt, configKey, KeyStoreOrHsmDriverOptType().type)
      KeyStoreOrHsmDriverOptFixed<T, String?>(x)
    } else {
      // The lazy delegate caches whatever the first read returns, null included.
      KeyStoreOrHsmDriverOptLazy<T, String>(thisOpt, configKey)
    }
  }
}
