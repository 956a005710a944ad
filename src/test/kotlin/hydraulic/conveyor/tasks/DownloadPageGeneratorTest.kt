/*
 * Checks that the download page generator renders one HTML page for each site language from
 * DownloadPageParams. It also checks that a download.html in the directory given to the generator
 * replaces the built-in template. The shared params have a display name that needs HTML escaping
 * and three download entries, one of which must not become a link of its own. Their header, icon
 * and theme values are looked for verbatim in the output.
 */
package hydraulic.conveyor.tasks

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DownloadPageGeneratorTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The ampersand tests escaping, siteLanguages sets the keys of the returned map, and the
     * "debian-auto" entry is the one expected to be missing from the list.
     */
    private val params = DownloadPageParams(
        "Tom & Jerry", "1.2", mapOf(
            "debianAmd64" to DownloadPageParams.Download("https://example.com/a/tom_1.2_amd64.deb"),
            "exe" to DownloadPageParams.Download("https://example.com/a/tom.exe"),
            "debian-auto" to DownloadPageParams.Download("https://example.com/a/tom_1.2_DETECT-CPU.deb"),
        ),
        iconFile = "icon.png", iconSize = 64, siteLanguages = listOf("en", "de"), baseURL = URI("https://example.com/a/"),
        extraHeaderHTML = "<link rel=\"stylesheet\" href=\"x.css\">", htmlTitle = "Tool: 1.0", showConveyorBadge = false, theme = "dark"
    )

    @Test
    fun rendersOnePagePerLanguage() {
        // With a null directory the page comes from the built-in template.
        val pages = DownloadPageGenerator(null).generate(params)
        assertEquals(setOf("en", "de"), pages.keys)
        val de = pages.getValue("de")
        assertContains(de, "<html lang=\"de\">")
        assertContains(de, "<h1>Tom &amp; Jerry</h1>")
        assertContains(de, "<link rel=\"stylesheet\" href=\"x.css\">")
        assertContains(de, "<img src=\"icon.png\" width=\"64\" height=\"64\" alt=\"\">")
        assertContains(de, "<body class=\"dark\">")
        // The Windows installer comes first; the CPU-detecting link is not a download of its own.
        assertTrue(de.indexOf("tom.exe") < de.indexOf("tom_1.2_amd64.deb"))
        // No placeholder may be left unfilled, and no footer may be rendered.
        assertFalse("DETECT-CPU" in de || "{{" in de || "<footer>" in de)
    }

    @Test
    fun aSiteInputTemplateReplacesTheBuiltInOne() {
        Files.writeString(dir.resolve("download.html"), "<p>{{display-name}} {{version}}</p>{{downloads}}{{unknown}}")
        // Only the placeholders the generator knows are filled, so {{unknown}} stays as written.
        // The downloads are joined by a newline in the same order as on the built-in page.
        val page = DownloadPageGenerator(dir).generate(params.copy(siteLanguages = listOf("en"))).getValue("en")
        assertEquals("<p>Tom &amp; Jerry 1.2</p><li><a href=\"https://example.com/a/tom.exe\">Windows installer</a></li>\n" +
            "<li><a href=\"https://example.com/a/tom_1.2_amd64.deb\">Debian and Ubuntu package (Intel)</a></li>{{unknown}}", page)
    }
}
