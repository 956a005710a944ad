/*
 * Reads a required string entry at delegation time and throws ConfigException.Missing when the
 * reader returns null, so the property itself never fails later.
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

class SslEsignerViewReqProvider1<T, D>(
  private val thisReq: Config,
  ) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String>> {
  override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, String> {
    // Leading underscores are dropped and the rest becomes the kebab-case config key.
    val configKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

    // The error carries this config's origin and the derived key, pointing at where the lookup was
    // made.
    val v: String = thisReq.let { x ->
      ConfigReaders.read<String>(x, configKey, SslEsignerViewReqProvider1Type().type)
    } ?: throw ConfigException.Missing(thisReq.origin(), configKey)

    // Only a non-null string reaches the value delegate.
    return SslEsignerViewReqProvider1Value<T, String>(v)
  }
}
