/*
 * Eagerly reads a required string entry named after the property and rejects a null result with
 * ConfigException.Missing, citing the config origin and key.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SslEsignerViewReqProvider3<T, D>(
  private val thisReq: Config,
  ) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String>> {
  override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, String> {
    // Leading underscores are dropped and the rest becomes the kebab-case config key.
    val configKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

    // The read occurs inside provideDelegate, so a null result is reported before the property can
    // ever be accessed.
    val v: String = thisReq.let { x ->
      ConfigReaders.read<String>(x, configKey, SslEsignerViewReqProvider3Type().type)
    } ?: throw ConfigException.Missing(thisReq.origin(), configKey)

    // Wraps the checked string for constant reads.
    return SslEsignerViewReqProvider3Value<T, String>(v)
  }
}
