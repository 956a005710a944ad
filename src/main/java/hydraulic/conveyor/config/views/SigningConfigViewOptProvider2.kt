/*
 * Builds the delegate for an optional SSLEsignerView entry, reading it during delegation when
 * preread is true and on first access otherwise.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigViewOptProvider2<T, D>(
  private val preread: Boolean,
  private val thisOpt: Config
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, SigningKeyConfig.SSLEsignerView?>> {
  override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, SigningKeyConfig.SSLEsignerView?> {
    // Leading underscores are dropped and the rest becomes the kebab-case config key.
    val configKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

    // Eager reads happen while the owning object is initialised, so reader exceptions appear at
    // construction rather than at property access.
    return if(preread) {
      val x = ConfigReaders.read<SigningKeyConfig.SSLEsignerView?>(thisOpt, configKey, SigningConfigViewOptProvider2Type().type)
      SigningConfigViewOptProvider2Fixed<T, SigningKeyConfig.SSLEsignerView?>(x)
    } else {
      // The lazy delegate receives the non-null type and exposes R? itself.
      SigningConfigViewOptProvider2Lazy<T, SigningKeyConfig.SSLEsignerView>(thisOpt, configKey)
    }
  }
}
