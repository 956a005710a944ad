package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.utils.error.UserError

/**
 * A kind of file the app opens. Written as a string, either an extension ("txt", ".txt") or a MIME type
 * ("text/plain"), or as an object with `extensions` and `mime-type`.
 */
data class FileAssociation(val extensions: List<String>, val mimeType: String?) {
    open class FileAssociationConfig(obj: Config) {
        val extensions: List<String> by obj.optOr(emptyList<String>())
        val mimeType: String? by obj.opt()
    }

    companion object {
        /**
         * Lists, numbers and booleans are rejected with a UserError.
         */
        fun fromConfigValue(value: ConfigValue): FileAssociation = when (value.valueType()) {
            // Leading dots are stripped, so ".txt" and "txt" both give "txt".
            ConfigValueType.OBJECT -> FileAssociationConfig((value as ConfigObject).toConfig()).let { FileAssociation(it.extensions.map { e -> e.removePrefix(".") }, it.mimeType) }
            ConfigValueType.STRING -> (value.unwrapped() as String).let {
                // Any slash makes it a MIME type: "text/plain" gives no extensions, ".txt" gives
                // ["txt"].
                if ('/' in it) FileAssociation(emptyList(), it) else FileAssociation(listOf(it.removePrefix(".")), null)
            }
            else -> throw UserError("A file association must be either a string or an object.")
        }
    }
}

/**
 * Order is kept, and one bad entry fails the whole list.
 */
fun parseFileAssociations(values: List<ConfigValue>): List<FileAssociation> = values.map { FileAssociation.fromConfigValue(it) }
