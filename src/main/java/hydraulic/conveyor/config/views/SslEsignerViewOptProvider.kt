/*
 * Creates a delegate for an optional string entry keyed by the property name, reading it now when
 * preread is set or on first access otherwise.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SslEsignerViewOptProvider<T, D>(
  private val preread: Boolean,
  private val thisOpt: Config
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String?>> {
  override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, String?> {
    // Leading underscores are dropped and the rest becomes the kebab-case config key.
    val configKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

    // Eager reads surface reader exceptions during owner initialisation, and a null result is kept
    // and returned.
    return if(preread) {
      val x = ConfigReaders.read<String?>(thisOpt, configKey, SslEsignerViewOptType().type)
      SslEsignerViewOptFixed<T, String?>(x)
    } else {
      // Deferred read, cached after its first call.
      SslEsignerViewOptLazy<T, String>(thisOpt, configKey)
    }
  }
}
