/*
 * Supplies an AWSView delegate whose config key comes from the property name, read eagerly or
 * lazily according to preread.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigViewOptProvider3<T, D>(
  private val preread: Boolean,
  private val thisOpt: Config
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, SigningKeyConfig.AWSView?>> {
  override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, SigningKeyConfig.AWSView?> {
    // Leading underscores are dropped and the rest becomes the kebab-case config key.
    val configKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

    // The eager path reads once now, and a null from ConfigReaders is wrapped as is, so the
    // property later reads null.
    return if(preread) {
      val x = ConfigReaders.read<SigningKeyConfig.AWSView?>(thisOpt, configKey, SigningConfigViewOptProvider3Type().type)
      SigningConfigViewOptProvider3Fixed<T, SigningKeyConfig.AWSView?>(x)
    } else {
      // The lazy path defers the same read and caches its first result, including null.
      SigningConfigViewOptProvider3Lazy<T, SigningKeyConfig.AWSView>(thisOpt, configKey)
    }
  }
}
