/*
 * Checks an MSIX/AppX manifest string against the bundled XSD schemas and returns the same string
 * when it passes. Each call builds a SchemaFactory, compiles every schema in
 * XSDSchemas.namespaceToSchemaResource and then validates the manifest. A schema that fails to
 * load becomes IllegalStateException, and a manifest that fails becomes a UserError that quotes
 * the failing line.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import org.xml.sax.SAXParseException
import java.io.Reader
import java.io.StringReader
import java.net.URI
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory
import javax.xml.validation.Validator

fun validateMSIXManifest(manifest: String): String {
    Logger.debug { "Validating MSIX manifest:\n$manifest" }
    val validator: Validator = measure("Loading XSD schemas for manifest validation") {
        val factory = SchemaFactory.newDefaultInstance()
        // Imports are looked up by namespace in the same map, and returning null leaves an
        // unmatched namespace to the factory's default resolution.
        factory.setResourceResolver { type, namespaceURI, publicId, systemId, baseURI ->
            LSInputImpl(namespaceURI, XSDSchemas.namespaceToSchemaResource[URI(namespaceURI)] ?: return@setResourceResolver null)
        }
        // Raises the JDK's limit on maxOccurs values so the manifest schemas compile.
        factory.setProperty("http://www.oracle.com/xml/jaxp/properties/maxOccurLimit", 100000)
        val schema = XSDSchemas.namespaceToSchemaResource.entries.mapTo(ArrayList()) { sourceOfString(it.key.toString(), it.value) }.let { schemas ->
            try {
                factory.newSchema(schemas.toTypedArray())
            } catch (e: SAXParseException) {
                throw IllegalStateException("Could not load AppxManifest XSD [${e.lineNumber}:${e.columnNumber}:${e.systemId}]", e)
            }
        }
        schema.newValidator()
    }

    try {
        measure("Validating manifest XML") {
            validator.validate(sourceOfString("manifest", manifest))
        }
        return manifest
    } catch (e: SAXParseException) {
        // SAX line numbers start at 1.
        val line = manifest.splitToLineList().getOrElse(e.lineNumber - 1) { "" }
        throw UserError("Windows AppX manifest failed validation: ${e.localizedMessage}:\nLine ${e.lineNumber}, column ${e.columnNumber}: $line")
    }
}

/**
 * Marks position 0 so each getReader call resets to the start; StringReader ignores the mark
 * limit.
 */
private fun sourceOfString(name: String, string: String): StreamSource =
    StringReader(string).apply { mark(8) }.let { reader ->
        object : StreamSource(reader, name) {
            // Rewinds the reader so the source can be read more than once.
            override fun getReader(): Reader {
                reader.reset()
                return reader
            }
        }
    }
