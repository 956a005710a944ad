// Stand-in for the maker's types library (dev.hydraulic.types.mimetyped): only the members this program calls.
package dev.hydraulic.types.mimetyped

/** Text tagged with its MIME type. It prints as the text itself. */
class MimeTypedString(val mimeType: String, val content: String) {
    override fun toString() = content

    companion object {
        @JvmStatic
        fun markdown(text: String) = MimeTypedString("text/markdown", text)
    }
}
