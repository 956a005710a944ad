// Stand-in for the maker's config library (hydraulic.config): only the members this program calls, on top of Typesafe Config.
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/*
 * Property delegates that read a config value when the property is created. The key is the property's name
 * in kebab case, without leading underscores: `val downloadBaseURL by config.req<URI>()` reads
 * `download-base-url` as a URI. Each comes as `config.req()`, `this.req(config)` and `req(config)`.
 * A missing required value throws ConfigException.Missing; a value that a converter or check rejects throws
 * ConfigException.BadValue pointing at where it was set.
 */

typealias ConfigProperty<T> = PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>>

@PublishedApi
internal fun configKey(property: KProperty<*>) = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)

@PublishedApi
@OptIn(ExperimentalStdlibApi::class)
internal inline fun <reified T> javaTypeOf(): Type = typeOf<T>().javaType

@PublishedApi
internal fun <S, T> converted(config: Config, type: Type, required: Boolean, preread: Boolean, default: T, convert: (S) -> T): ConfigProperty<T> =
    PropertyDelegateProvider { _, property ->
        val key = configKey(property)
        fun get(): T {
            val raw = ConfigReaders.read(config, key, type)
                ?: return if (required) throw ConfigException.Missing(config.origin(), key) else default
            return try {
                @Suppress("UNCHECKED_CAST")
                convert(raw as S)
            } catch (e: Exception) {
                throw ConfigException.BadValue(config.getValue(key).origin(), key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
            }
        }
        if (preread) get().let { value -> ReadOnlyProperty { _, _ -> value } } else ReadOnlyProperty { _, _ -> get() }
    }

@Suppress("UNCHECKED_CAST")
@PublishedApi
internal fun <T> identity(value: Any?): T = value as T

/** Stands for "no default" where a required value has none. */
@Suppress("UNCHECKED_CAST")
@PublishedApi
internal fun <T> none(): T = null as T

inline fun <reified T> Config.req(): ConfigProperty<T> = converted<Any?, T>(this, javaTypeOf<T>(), true, true, none(), ::identity)
inline fun <reified T> Any?.req(obj: Config): ConfigProperty<T> = obj.req()

inline fun <reified T> Config.opt(preread: Boolean = true): ConfigProperty<T?> = converted<Any?, T?>(this, javaTypeOf<T>(), false, preread, null, ::identity)
inline fun <reified T> Any?.opt(obj: Config, preread: Boolean = true): ConfigProperty<T?> = obj.opt(preread)

inline fun <reified T> Config.optOr(default: T): ConfigProperty<T> = converted<Any?, T>(this, javaTypeOf<T>(), false, true, default, ::identity)
inline fun <reified T> Any?.optOr(obj: Config, default: T): ConfigProperty<T> = obj.optOr(default)

/** A required value that [check] must accept. */
inline fun <reified T> Config.reqAndAlso(noinline check: (T) -> Boolean): ConfigProperty<T> =
    converted(this, javaTypeOf<T>(), true, true, none()) { value: T ->
        if (!check(value)) throw IllegalArgumentException("The value doesn't pass validation.")
        value
    }

/** A required object converted by [convert]. */
fun <T> Config.reqAndConvert(convert: (Config) -> T): ConfigProperty<T> =
    converted(this, Config::class.java, true, true, none(), convert)

/** A required value, read as the type [convert] takes. */
@JvmName("reqAndConvertFrom")
inline fun <reified S, T> Config.reqAndConvert(noinline convert: (S) -> T): ConfigProperty<T> =
    converted(this, javaTypeOf<S>(), true, true, none(), convert)
inline fun <reified S, T> Any?.reqAndConvert(obj: Config, noinline convert: (S) -> T): ConfigProperty<T> = obj.reqAndConvert(convert)

/** An optional value converted by [convert]; null when missing. */
inline fun <reified S, T> Config.optAndConvert(noinline convert: (S) -> T): ConfigProperty<T?> =
    converted(this, javaTypeOf<S>(), false, true, null, convert)
inline fun <reified S, T> Any?.optAndConvert(obj: Config, noinline convert: (S) -> T): ConfigProperty<T?> = obj.optAndConvert(convert)

/** An optional value converted by [convert]; [default] when missing. */
inline fun <reified S, T> Config.optAndConvertOr(default: T, noinline convert: (S) -> T): ConfigProperty<T> =
    converted(this, javaTypeOf<S>(), false, true, default, convert)
inline fun <reified S, T> Any?.optAndConvertOr(obj: Config, default: T, noinline convert: (S) -> T): ConfigProperty<T> =
    obj.optAndConvertOr(default, convert)
