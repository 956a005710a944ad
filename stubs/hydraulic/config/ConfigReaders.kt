// Stand-in for the maker's config library (hydraulic.config): only the members this program calls, on top of Typesafe Config.
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.utils.grabbag.UserInput
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Reads config values as Java types: strings, numbers, booleans, paths (relative to the file that sets them),
 * URIs, enums (by name, any case, '-' for '_'), lists, sets, maps with string keys, Config, ConfigObject,
 * ConfigValue, and any class with a constructor taking a Config (views). A missing or null value reads as
 * null, and so does a `false` read as a Config (an object set to false is switched off; `true` is an empty one).
 */
object ConfigReaders {
    /** The value at [path] converted to [type]; for the cases where the caller's type can't be inferred. */
    @JvmName("readAny")
    fun read(config: Config, path: String, type: Type): Any? =
        if (!config.hasPath(path)) null else convert(config.getValue(path), type, path)

    fun <T> read(config: Config, path: String, type: Type?): T? {
        @Suppress("UNCHECKED_CAST")
        return read(config, path, type ?: Any::class.java) as T?
    }

    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified T> read(config: Config, path: String): T? = read<T>(config, path, typeOf<T>().javaType)

    /** A file path as set at [key], relative to the directory of the file that sets it. */
    fun getFilePath(config: Config, key: String): Path = getFilePath(config.getValue(key))

    fun getFilePath(value: ConfigValue): Path {
        val text = value.atKey("v").getString("v")
        val origin = value.origin()
        val file = origin.filename()?.let { Paths.get(it) } ?: origin.url()?.takeIf { it.protocol == "file" }?.let { Paths.get(it.toURI()) }
        val dir = file?.toAbsolutePath()?.parent ?: Paths.get("").toAbsolutePath()
        return dir.resolve(text).normalize()
    }

    fun convert(value: ConfigValue, type: Type, path: String): Any? {
        if (value.valueType() == ConfigValueType.NULL) return null
        val raw = rawClass(type)
        val single = value.atKey("v")
        return when {
            raw == Any::class.java -> value.unwrapped()
            raw == String::class.java -> single.getString("v")
            raw == Int::class.javaObjectType || raw == Int::class.javaPrimitiveType -> single.getInt("v")
            raw == Long::class.javaObjectType || raw == Long::class.javaPrimitiveType -> single.getLong("v")
            raw == Double::class.javaObjectType || raw == Double::class.javaPrimitiveType -> single.getDouble("v")
            raw == Boolean::class.javaObjectType || raw == Boolean::class.javaPrimitiveType -> single.getBoolean("v")
            raw == Path::class.java -> getFilePath(value)
            raw == URI::class.java -> UserInput.url(single.getString("v"))
            raw == URL::class.java -> UserInput.url(single.getString("v")).toURL()
            raw.isEnum -> enumValue(raw, single.getString("v"), value, path)
            raw == ConfigValue::class.java -> value
            raw == ConfigList::class.java -> single.getList("v")
            raw == ConfigObject::class.java -> single.getObject("v")
            raw == Config::class.java -> asConfig(value, path)
            List::class.java.isAssignableFrom(raw) || Collection::class.java == raw -> elements(value, type, path)
            Set::class.java.isAssignableFrom(raw) -> elements(value, type, path).toCollection(LinkedHashSet())
            Map::class.java.isAssignableFrom(raw) -> single.getObject("v").mapValues { (k, v) -> convert(v, typeArgument(type, 1), "$path.$k") }
            else -> asConfig(value, path)?.let { c ->
                try {
                    raw.getConstructor(Config::class.java).newInstance(c)
                } catch (e: java.lang.reflect.InvocationTargetException) {
                    throw e.cause ?: e
                } catch (e: NoSuchMethodException) {
                    throw IllegalArgumentException("Can't read config values as $type", e)
                }
            }
        }
    }

    private fun asConfig(value: ConfigValue, path: String): Config? = when {
        value.valueType() == ConfigValueType.BOOLEAN -> if (value.unwrapped() == true) ConfigFactory.empty(value.origin().description()) else null
        value.valueType() == ConfigValueType.OBJECT -> (value as ConfigObject).toConfig()
        else -> throw ConfigException.WrongType(value.origin(), path, "an object", value.valueType().name)
    }

    /** A list's elements; a single value reads as a list of one (LinuxConfig splits a single Depends string itself). */
    private fun elements(value: ConfigValue, type: Type, path: String): List<Any?> {
        if (value.valueType() != ConfigValueType.LIST) return listOf(convert(value, typeArgument(type, 0), path))
        val list = value.atKey("v").getList("v")
        return list.mapIndexed { i, v -> convert(v, typeArgument(type, 0), "$path.$i") }
    }

    private fun enumValue(raw: Class<*>, text: String, value: ConfigValue, path: String): Any {
        val name = text.uppercase(Locale.ROOT).replace('-', '_')
        return raw.enumConstants.firstOrNull { (it as Enum<*>).name.uppercase(Locale.ROOT) == name }
            ?: throw ConfigException.BadValue(value.origin(), path, "Must be one of " + raw.enumConstants.joinToString { (it as Enum<*>).name.lowercase(Locale.ROOT).replace('_', '-') })
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index)?.let { if (it is WildcardType) it.upperBounds[0] else it } ?: Any::class.java

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }
}

/** [ConfigReaders.read] as an extension; the reified form takes the type from the call. */
@JvmName("readAny")
fun Config.read(path: String, typeRef: Type): Any? = ConfigReaders.read(this, path, typeRef)

fun <T> Config.read(path: String, typeRef: Type?): T? = ConfigReaders.read<T>(this, path, typeRef)

inline fun <reified T> Config.read(path: String): T? = ConfigReaders.read<T>(this, path)

@JvmName("readFrom")
fun <T> read(config: Config, path: String, type: Type?): T? = ConfigReaders.read<T>(config, path, type)

fun getFilePath(value: ConfigValue): Path = ConfigReaders.getFilePath(value)
