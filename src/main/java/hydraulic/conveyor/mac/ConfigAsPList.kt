package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType.*
import hydraulic.conveyor.app.xmlEscape

/**
 * Produces an XML plist document from the given config.
 *
 * Only STRING, BOOL, NUMBER, LIST and OBJECT types are supported.
 */
fun asApplePList(obj: ConfigObject, indentation: Int): String = buildString {
    append("""<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "https://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">""").append('\n')
    // The root object is rendered at one indentation step, so its <dict> sits inside <plist> and
    // its entries sit two steps in.
    renderValue(obj, currentIndent = indentation, indentation = indentation)
    append("</plist>").append('\n')
}

/** The same, under the name Kotlin callers outside this package use: `ConfigAsPList.asApplePList(obj, 4)`. */
object ConfigAsPList {
    fun asApplePList(obj: ConfigObject, indentation: Int) = hydraulic.conveyor.mac.asApplePList(obj, indentation)
}

private fun StringBuilder.indent(by: Int) = append(" ".repeat(by))

/**
 * [currentIndent] is the number of spaces written before the lines of this value.
 *
 * Entries nested inside a list or dict are indented by a further [indentation] spaces.
 */
private fun StringBuilder.renderValue(value: ConfigValue, currentIndent: Int, indentation: Int) {
    indent(currentIndent)
    when (value.valueType()) {
        STRING -> {
            val s = value.unwrapped() as String
            // A "data:" prefix marks a value for a <data> element; the prefix is stripped and the
            // remainder is written as given.
            if (s.startsWith("data:"))
                appendLine("<data>${s.removePrefix("data:").xmlEscape()}</data>")
            else
                appendLine("<string>${s.xmlEscape()}</string>")
        }
        BOOLEAN -> appendLine(if (value.unwrapped() as Boolean) "<true/>" else "<false/>")
        // Int and Long become <integer>; every other number, such as Double, becomes <real>.
        NUMBER -> when (val o = value.unwrapped()) {
            is Int, is Long -> appendLine("<integer>$o</integer>")
            else -> appendLine("<real>$o</real>")
        }
        LIST -> {
            appendLine("<array>")
            val i = currentIndent + indentation
            // Each element writes its own indentation, so the elements sit one step deeper than
            // <array>.
            for (value in value as List<ConfigValue>) {
                renderValue(value, i, indentation)
            }
            indent(currentIndent).appendLine("</array>")
        }
        OBJECT -> {
            appendLine("<dict>")
            renderObject(value as ConfigObject, currentIndent + indentation, indentation)
            indent(currentIndent).appendLine("</dict>")
        }
        else -> error("Cannot map config type ${value.valueType()}")
    }
}

private fun StringBuilder.renderObject(obj: ConfigObject, currentIndent: Int, indentation: Int) {
    // Keys are sorted so that the same config always produces the same document.
    for ((key, value) in obj.entries.sortedBy { it.key }) {
        // NULL entries are dropped along with their key, because a key with no value is not valid
        // in a plist dict.
        if (value.valueType() != NULL) {
            indent(currentIndent)
                   .appendLine("<key>${key.xmlEscape()}</key>")
            // The value goes at the same depth as its <key>, because dict entries are key and
            // value pairs at one level.
            renderValue(value, currentIndent, indentation)
        }
    }
}
