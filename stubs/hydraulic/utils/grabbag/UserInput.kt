// Stand-in for the maker's utility library (hydraulic.utils.grabbag): only the members this program calls.
package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError
import java.net.URI
import java.net.URISyntaxException

/** Parsing of values that people type. */
object UserInput {
    /** A URL as typed: one given without a scheme, such as "example.com/downloads", is taken as https. */
    @JvmStatic
    fun url(text: String): URI {
        val s = text.trim()
        try {
            return URI(if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(s) || s.startsWith("file:")) s else "https://$s")
        } catch (e: URISyntaxException) {
            throw UserError("Not a valid URL: $text (${e.reason})")
        }
    }
}
