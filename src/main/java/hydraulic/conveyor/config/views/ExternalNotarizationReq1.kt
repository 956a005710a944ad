/*
 * Delegate provider for a required string setting that takes its type token from the named
 * ExternalNotarizationReq1Type class instead of an inline anonymous holder. The value is read once
 * at delegate creation and wrapped in ExternalNotarizationReq1Value.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ExternalNotarizationReq1<T, D>(private val req: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
    val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
    val value = req.read<String?>(key, ExternalNotarizationReq1Type().type)
    // The exception carries req.origin(), so the error points at the configuration source and the
    // derived key.
    value ?: throw ConfigException.Missing(req.origin(), key)
    return ExternalNotarizationReq1Value<Any?, String>(value)
  }
}
