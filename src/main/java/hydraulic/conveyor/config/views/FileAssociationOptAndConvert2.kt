/*
 * Delegate provider for an optional setting that runs a conversion on it. The entry is read under
 * the key derived from the property name using the caller's type, passed through convert only when
 * present, and the result is stored once for later reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FileAssociationOptAndConvert2<T, D>(private val config: Config, private val type: Type, private val convert: (Any?) -> Any?) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
    val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
    val value = config.read<Any?>(key, type)
    var converted: Any? = null
    // A missing entry skips convert entirely, so the delegate returns null.
    if (value !== null) {
      try {
        converted = convert(value)
      } catch (e: Exception) {
        throw ConfigException.BadValue(key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
      }
    }
    return FileAssociationOptAndConvert2Value<Any?, String?>(converted)
  }
}
