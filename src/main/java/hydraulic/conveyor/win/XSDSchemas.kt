package hydraulic.conveyor.win

import java.io.InputStream
import java.io.Reader
import java.net.URI
import org.w3c.dom.ls.LSInput

/** The AppxManifest XML schemas shipped with the program (resources `xsd/<name>.xsd` beside this class). */
object XSDSchemas {
    /**
     * Each name must have xsd/<name>.xsd beside this class, or the first access throws.
     */
    private val names = listOf("foundation", "uap", "uap3", "uap10", "desktop", "desktop6", "rescap", "virtualization")

    /** Each schema's text, by the namespace it defines (its `targetNamespace`). */
    val namespaceToSchemaResource: Map<URI, String> by lazy {
        // This is loaded once, on first use. Each key is the first targetNamespace attribute found
        // in the text.
        names.associate { name ->
            val text = XSDSchemas::class.java.getResource("xsd/$name.xsd")!!.readText()
            URI(Regex("targetNamespace=\"([^\"]+)\"").find(text)!!.groupValues[1]) to text
        }
    }
}

/** Hands a bundled schema to the XML parser when one schema imports another's namespace. */
class LSInputImpl(private val namespaceURI: String, private val schemaText: String) : LSInput {
    /**
     * The parser reads the schema from this string; the other inputs are null and setters are
     * ignored.
     */
    override fun getStringData() = schemaText
    override fun getSystemId() = namespaceURI
    override fun getCharacterStream(): Reader? = null
    override fun getByteStream(): InputStream? = null
    override fun getPublicId(): String? = null
    override fun getBaseURI(): String? = null
    override fun getEncoding(): String? = null
    override fun getCertifiedText() = false
    override fun setCharacterStream(characterStream: Reader?) = Unit
    override fun setByteStream(byteStream: InputStream?) = Unit
    override fun setStringData(stringData: String?) = Unit
    override fun setSystemId(systemId: String?) = Unit
    override fun setPublicId(publicId: String?) = Unit
    override fun setBaseURI(baseURI: String?) = Unit
    override fun setEncoding(encoding: String?) = Unit
    override fun setCertifiedText(certifiedText: Boolean) = Unit
}
