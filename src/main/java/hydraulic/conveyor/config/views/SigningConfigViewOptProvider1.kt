/*
 * Supplies delegates for an optional KeyStoreOrHSMDriver entry, choosing between reading it now
 * and caching a lazy read, depending on preread.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigViewOptProvider1<T, D>(
  private val preread: Boolean,
  private val thisOpt: Config
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, SigningKeyConfig.KeyStoreOrHSMDriver?>> {
  override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, SigningKeyConfig.KeyStoreOrHSMDriver?> {
    // Leading underscores are dropped and the rest becomes the kebab-case config key.
    val configKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

    // Preread: ConfigReaders runs here, once, with the non-null KeyStoreOrHSMDriver token, and a
    // null result is stored and returned as is.
    return if(preread) {
      val x = ConfigReaders.read<SigningKeyConfig.KeyStoreOrHSMDriver?>(thisOpt, configKey, SigningConfigViewOptProvider1Type().type)
      SigningConfigViewOptProvider1Fixed<T, SigningKeyConfig.KeyStoreOrHSMDriver?>(x)
    } else {
      // The lazy delegate gets the non-null type argument, and its getValue adds the nullability
      // back through R?.
      SigningConfigViewOptProvider1Lazy<T, SigningKeyConfig.KeyStoreOrHSMDriver>(thisOpt, configKey)
    }
  }
}
