/*
 * Reads an Info.plist file into a Typesafe Config object: plistToConfigValue parses the file,
 * toConfigValue turns the parsed tree into plain Java values, and convertArrays rewrites arrays so
 * Config can accept them.
 */
@file:JvmName("InfoPlistTaskKt")

package hydraulic.conveyor.tasks.mac

import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import dev.hydraulic.types.machines.CPUArchitectures

import java.nio.file.Files
import java.nio.file.Path

const val INFO_PLIST_FILENAME = "Info.plist"
const val FILE_ASSOCIATIONS_HELP_LINK = "https://conveyor.hydraulic.dev/redir/mac-file-associations"

val CONVEYOR_LS_MINIMUM_SYSTEM_VERSION: Map<CPUArchitectures, String> = mapOf(CPUArchitectures.AMD64 to "10.14.0", CPUArchitectures.AARCH64 to "11.0")

fun plistToConfigValue(plistPath: Path): ConfigObject {
    val plistObject = Files.newInputStream(plistPath).use { PropertyListParser.parse(it) }
    val configObj = plistObject.toConfigValue()
    // A plist whose root is an array or scalar fails here with an IllegalStateException, since
    // callers need a dictionary at the top.
    check(configObj.valueType() == ConfigValueType.OBJECT) {
        "${plistPath.fileName} is an unknown format, root object is ${plistObject?.javaClass?.simpleName}, converted object was ${configObj.valueType()}. Could the file have been corrupted?"
    }
    return configObj as ConfigObject
}

/**
 * Walks the tree recursively because Config's fromAnyRef takes lists and maps but not Java arrays;
 * map keys stay unchanged.
 */
private fun convertArrays(obj: Any?): Any? = when (obj) {
    is Array<*> -> obj.map { convertArrays(it) }
    is Map<*, *> -> obj.mapValues { convertArrays(it.value) }
    is Set<*> -> obj.map { convertArrays(it) }.toSet()
    else -> obj
}

/** Converts an object parsed from a plist into the equivalent Config value. */
private fun NSObject?.toConfigValue(): ConfigValue {
    // A null parse result becomes a Config null, which the check in plistToConfigValue rejects.
    return ConfigValueFactory.fromAnyRef(convertArrays(this?.toJavaObject()))
}
