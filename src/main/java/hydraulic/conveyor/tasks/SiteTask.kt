/*
 * Assembles the static download site for an app. It copies each platform's packaged artifacts into
 * the output tree, then, when web languages are configured, adds user-supplied site inputs, an
 * optional macOS launch script, metadata.properties and one or more download pages with an icon.
 * The per-platform tasks are nullable fields looked up from the build context, and each one that
 * is present adds both a copied file and a named download link. A text cache key built from the
 * URL, page parameters, template hash and metadata properties decides whether the cached tree can
 * be reused. The metadata properties are computed once, lazily, and shared by the cache key and
 * the written file.
 */
package hydraulic.conveyor.tasks

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.app.stableToString
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.tasks.linux.AptRepositoryTask
import hydraulic.conveyor.tasks.mac.MacUpdatesTask
import hydraulic.conveyor.tasks.win.AppInstallerTask
import hydraulic.conveyor.tasks.win.WindowsMSIXStubTask
import hydraulic.conveyor.tasks.win.WindowsMetadataTask
import hydraulic.conveyor.tasks.win.WindowsSiteCheckTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.hashing.xxhash64
import java.io.BufferedWriter
import java.util.Properties
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger
import org.unbescape.uri.UriEscape

/**
 * The same context type arrives twice: `build` is kept for the base class, site inputs and
 * availability checks, while `conveyorBuild` is a plain constructor parameter, so it is read only
 * by the property initializers that look up platform tasks.
 */
@SiteScope
class SiteTask(
    private val build: ConveyorBuildContext,
    private val appConfig: AppConfig,
    conveyorBuild: ConveyorBuildContext,
    private val siteIcons: SiteLogoTask
) : CachedTreeTask(build, 18) {

    /**
     * Exists only when site inputs are configured. A null here makes build skip copying extra
     * inputs and use no custom template directory.
     */
    private val siteInputs: SiteInputsTask? = if (appConfig.site.inputs.isNotEmpty()) {
        SiteInputsTask(appConfig)
    } else {
        null
    }

    /**
     * Each platform task is looked up for one machine or operating system. A null field means that
     * target contributes no artifact and no download link.
     */
    @OptionalDependency private var windowsZipTask: WindowsZipTask? = conveyorBuild.objectForMachine(Machine.WINDOWS_AMD64, WindowsZipTask::class)
    @OptionalDependency private var windowsArmZipTask: WindowsZipTask? = conveyorBuild.objectForMachine(Machine.WINDOWS_AARCH64, WindowsZipTask::class)
    @OptionalDependency private var windowsSiteCheckTask: WindowsSiteCheckTask? = conveyorBuild.objectForMachine(Machine.WINDOWS_AMD64, WindowsSiteCheckTask::class)
    @OptionalDependency private var windowsArmSiteCheckTask: WindowsSiteCheckTask? = conveyorBuild.objectForMachine(Machine.WINDOWS_AARCH64, WindowsSiteCheckTask::class)
    @OptionalDependency private var linuxTarballIntelTask: LinuxTarballTask? = conveyorBuild.objectForMachine(Machine.LINUX_AMD64, LinuxTarballTask::class)
    @OptionalDependency private var linuxTarballArmTask: LinuxTarballTask? = conveyorBuild.objectForMachine(Machine.LINUX_AARCH64, LinuxTarballTask::class)
    @OptionalDependency private var aptTask: AptRepositoryTask? = conveyorBuild.objectForOperatingSystem(OperatingSystems.Linux, AptRepositoryTask::class)
    @OptionalDependency private var appInstaller: AppInstallerTask? = conveyorBuild.objectForMachine(Machine.WINDOWS_AMD64, AppInstallerTask::class)
    @OptionalDependency private var appInstallerArm: AppInstallerTask? = conveyorBuild.objectForMachine(Machine.WINDOWS_AARCH64, AppInstallerTask::class)
    @OptionalDependency private var windowsMSIXStubTask: WindowsMSIXStubTask? = conveyorBuild.objectForOperatingSystem(OperatingSystems.Windows, WindowsMSIXStubTask::class)
    @OptionalDependency private var windowsMetadata: WindowsMetadataTask? = conveyorBuild.objectForOperatingSystem(OperatingSystems.Windows, WindowsMetadataTask::class)
    @OptionalDependency private var sparkleIntel: MacUpdatesTask? = conveyorBuild.objectForMachine(Machine.MACOS_AMD64, MacUpdatesTask::class)
    @OptionalDependency private var sparkleArm: MacUpdatesTask? = conveyorBuild.objectForMachine(Machine.MACOS_AARCH64, MacUpdatesTask::class)

    private val siteURL = appConfig.site.baseURL
    private val siteLanguages = appConfig.site.languages
    private val isWindowsSelfSigned = appConfig.windows?.isSelfSigned
    private val appDisplayName = appConfig.displayName
    private val appVersion = appConfig.version
    /**
     * Only Apache output may carry several languages, because the multi-page layout relies on an
     * .htaccess file with MultiViews.
     */
    private val isApache = appConfig.site.webServer == SiteConfig.WebServer.APACHE2

    /**
     * Base page parameters with no downloads and no icon. Build fills both in through copy().
     * Languages collapse to just "en" unless the web server is Apache, and a missing theme becomes
     * an empty string.
     */
    private val params: DownloadPageParams = DownloadPageParams(
        appDisplayName,
        appVersion,
        downloads = mapOf(),
        iconFile = null,
        iconSize = 0,
        siteLanguages = if (isApache) appConfig.site.languages else listOf("en"),
        baseURL = siteURL,
        extraHeaderHTML = appConfig.site.extraHeaderHTML,
        htmlTitle = "$appDisplayName $appVersion",
        showConveyorBadge = appConfig.site.showConveyorBadge,
        theme = appConfig.site.theme ?: ""
    )

    /**
     * Base-class reasons are returned first. Otherwise a build that has the Apple Silicon updates
     * task but not the Intel one is refused, so arm-only macOS output never reaches build.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable?
        {
            val unavailability = super.taskUnavailability
            if (unavailability != null) return unavailability
            if (sparkleArm != null && sparkleIntel == null)
                return BuildTask.Unavailable("You requested a build for Apple Silicon but not Intel Macs, which is currently unsupported (and a bad idea anyway).")
            return null
        }

    /**
     * Hex form of a 64-bit hash of the bundled download.html. It is re-read on every access, so
     * template edits change the cache key.
     */
    private val downloadTemplateFingerprint: String
        get() {
            return javaClass.getResourceAsStream("download.html")!!.use { it.readBytes() }.xxhash64().toString(16)
        }

    /**
     * The %s slots are filled in order: site URL, the page parameters' text form, the multi-line
     * metadata properties, and an extra header section that collapses to nothing when that HTML is
     * blank.
     */
    override val cacheKey: String
        get() {
            // Every input that changes the generated files has to appear in this text, or a stale
            // cached tree gets reused. The template is covered by its hash, and
            // metadata.properties is listed sorted, one entry a line, so that equal inputs give
            // equal keys.
            return """
        URL: %s
        Web server: ${appConfig.site.webServer.name}
        Download page params: %s
        Version: ${appConfig.version}${"        "}
        Built-in HTML template: $downloadTemplateFingerprint
        Windows is self signed: ${isWindowsSelfSigned ?: "<n/a>"}
        Theme: ${appConfig.site.theme ?: "<none selected>"}

        ## metadata.properties
        
        %s
                
        %s
    """.trimIndent().format(
                siteURL,
                params,
                metadataProperties.stableToString(oneLine = false),
                appConfig.site.extraHeaderHTML.let { if (it.isNotBlank()) "## Extra header HTML\n\n" + it else "" }
            )
        }

    /**
     * Starts from exported config keys that actually exist, then layers contributions from
     * available dependency tasks. Because each contribution is given precedence via withFallback
     * over the accumulated config, a later contributor overrides earlier ones. For example, an
     * exported key at 1 and a contribution setting it to 2 yields 2.
     */
    private val metadataProperties: Properties by lazy {
        var c: Config = ConfigFactory.empty()
        for (s in appConfig.site.exportKeys) {
            if (appConfig.outerConfig.hasPath(s))
                c = c.withValue(s, appConfig.outerConfig.getValue(s))
        }
        c = taskDependencies.filterIsInstance<MetadataPropertiesFileContributor>()
            .filter { build.isAvailable(it as BuildTask) }
            .fold(c) { acc, op -> op.metadataPropertiesContribution.withFallback(acc) }
        val props = Properties()
        for ((k, v) in c.entrySet()) {
            // entrySet() yields only leaf paths, so an OBJECT value cannot appear. Nulls become
            // the text "null", and scalars such as numbers or booleans are converted by getString.
            val str = when (v.valueType()) {
                ConfigValueType.OBJECT -> unreachable()
                ConfigValueType.LIST -> TODO("Keys containing lists cannot currently be exported to metadata.properties")
                ConfigValueType.NULL -> "null"
                else -> c.getString(k)
            }
            props[k] = str
        }
        props
    }

    /**
     * Artifacts are copied before the language check, so a site with no languages still holds the
     * packages but gets no page and no metadata.properties.
     */
    override fun build(shell: Shell) {
        val outPath = shell.dir()

        // Copy all resources that we are going to import into the download page.
        for (task in listOfNotNull<CachedBuildTask<java.nio.file.Path>>(
            appInstaller,
            appInstallerArm,
            aptTask,
            windowsZipTask,
            windowsArmZipTask,
            linuxTarballIntelTask,
            linuxTarballArmTask,
            windowsMSIXStubTask
        )) shell.cp(task.result, outPath)
        // Mac update tasks contribute the file named by pathToGet rather than a task result.
        for (task in listOfNotNull(sparkleIntel, sparkleArm))
            shell.cp(task.pathToGet, outPath)

        // If there are no web languages configured, don't generate a download page.
        if (siteLanguages.isEmpty())
            return

        // Copy any additional inputs into the site.
        val siteInputsPath = siteInputs?.result
        if (siteInputsPath != null) {
            shell.cp(siteInputsPath, ".")
        }

        // Now generate the download.html page.
        val siteInputPath = siteInputs?.result?.let { if (shell.div(it, "download.html").exists()) it else null }
        val gen = DownloadPageGenerator(siteInputPath)

        val downloads = mutableMapOf<String, DownloadPageParams.Download>()

        // Escapes the path, then resolves it against the site base URL. For example, "My App.zip"
        // becomes "My%20App.zip" relative to that base.
        fun putDownload(key: String, path: String) {
            downloads[key] = DownloadPageParams.Download(siteURL.resolve(UriEscape.escapeUriPath(path)).toString())
        }

        appInstaller?.let {
            putDownload("appinstaller", it.msix.appInstallerFileURL.toString())
            putDownload("msix", it.msix.fileName)
        }
        windowsZipTask?.let { putDownload("winzip", it.fileName) }
        windowsMSIXStubTask?.let {
            putDownload("exe", it.pathToGet.name)
        }
        appInstallerArm?.let {
            putDownload("appinstallerArm", it.msix.appInstallerFileURL.toString())
            putDownload("msixArm", it.msix.fileName)
        }
        windowsArmZipTask?.let { putDownload("winzipArm", it.fileName) }
        // Adds one link per architecture from the repository's package paths, plus a "debian-auto"
        // link built with the literal "DETECT-CPU" placeholder.
        aptTask?.let {
            for ((arch, path) in it.packagePaths)
                putDownload(debianDownloadName(arch), path)
            putDownload("debian-auto", it.pathToDebFor("DETECT-CPU", ""))
        }
        linuxTarballIntelTask?.let { putDownload("tarballAmd64", it.fileName) }
        linuxTarballArmTask?.let { putDownload("tarballAarch64", it.fileName) }
        sparkleIntel?.let {
            putDownload("macAmd64", it.zipTask.result.fileName.toString())
        }
        sparkleArm?.let {
            putDownload("macAarch64", it.zipTask.result.fileName.toString())
        }

        // Works on a copy of the bundled shell script inside the output tree and rewrites it line
        // by line.
        if (appConfig.mac?.isSelfSigned == true) {
            // For self-signed macOS apps, we make a launch.mac script available to end users on the website.
            // Because it's a shell script, we need to populate the app name and the zip download URLs.
            val script = shell.path("launch.mac")
            copyResourceTo(SiteTask::class.java, "launch.mac.sh", script)
            val lines = shell.readLines(script)

            // Each line starting with a known assignment prefix is replaced whole. A missing Mac
            // architecture gets an empty quoted URL, and all other lines pass through unchanged.
            val transformed = lines.map {
                if (it.startsWith("mac_amd64_zip_url=")) {
                    if (sparkleIntel != null) {
                        "mac_amd64_zip_url=\"${siteURL.resolve(sparkleIntel!!.zipTask.result.fileName.toString())}\""
                    } else {
                        "mac_amd64_zip_url=\"\""
                    }
                } else if (it.startsWith("mac_aarch64_zip_url=")) {
                    if (sparkleArm != null)
                        "mac_aarch64_zip_url=\"${siteURL.resolve(sparkleArm!!.zipTask.result.fileName.toString())}\""
                    else
                        "mac_aarch64_zip_url=\"\""
                } else if (it.startsWith("app_name=")) {
                    "app_name=\"$appDisplayName\""
                } else {
                    it
                }
            }
            // Lines are joined with a bare newline so the script stays valid for a Unix shell.
            shell.write(script, transformed.joinToLines(separator = "\n"))
            putDownload("macScript", script.fileName.toString())
        }

        // Written before the page so the site tree holds the same properties that fed the cache
        // key.
        createMetadataDotPropertiesFile(shell)

        // The logo step adds icon fields to the parameters that already carry the collected
        // downloads, and that final set drives the page.
        generateDownloadPage(shell, gen, copyLogo(shell, params.copy(downloads = downloads)))
    }

    private fun createMetadataDotPropertiesFile(shell: Shell) {
        val props = metadataProperties
        val writer = shell.path("metadata.properties").outputStream().writer()
        // Properties.store always begins with a timestamp comment line, which is left out here.
        object : BufferedWriter(writer) {
            // Properties.store uses a BufferedWriter as-is and writes its date comment first.
            // Every write before the first newLine is dropped, that newline is swallowed, and all
            // later output passes through.
            private var skippingTimestamp = true

            override fun write(str: String) {
                if (!skippingTimestamp) super.write(str)
            }

            override fun newLine() {
                if (skippingTimestamp) skippingTimestamp = false else super.newLine()
            }
        }.use { w ->
            props.store(w, null)
        }
    }

    /**
     * Output layout depends on how many pages the generator returns. One page becomes
     * download.html; several become per-language files plus an .htaccess.
     */
    private fun generateDownloadPage(shell: Shell, gen: DownloadPageGenerator, params: DownloadPageParams) {
        Logger.debug { "Generating download page with $params" }
        val pages = gen.generate(params)
        if (pages.size == 1) {
            shell.div(shell.dir(), "download.html").writeText(pages.entries.single().value)
        } else {
            PrintUtils.printInfo("Generating a multi-lingual site that requires Apache2 MultiViews. \nTo render a regular site with just one language, set site.download-page.languages = [ en ]")
            // Throws IllegalStateException if several pages appear without the Apache web server.
            check(isApache)
            for ((lang, content) in pages) {
                // A blank language key maps to plain download.html. For keys en and de the files
                // are download.html.en and download.html.de.
                val langSuffix = if (lang.isNotBlank()) ".$lang" else ""
                shell.div(shell.dir(), "download.html" + langSuffix).writeText(content)
            }
            // English always leads the priority list, followed by the other keys. For en and de
            // this gives "LanguagePriority en de" and one AddLanguage line per key.
            shell.div(shell.dir(), ".htaccess").writeText("""
                    Options MultiViews
                    LanguagePriority en ${pages.keys.filter { it != "en" }.joinToString(" ")}
                    ForceLanguagePriority Fallback
                    DirectoryIndex download.html
                """.trimIndent()
                    + "\n"
                    + pages.keys.joinToLines(transform = { "AddLanguage $it .$it" })
            )
        }
    }

    /**
     * Copies the best icon for the desired 256x256 size into the site repository, and updates download page
     * parameters to fit. If the logo is a SVG the logo task returns it directly, instead, and it's possible to just
     * scale that using CSS. Otherwise, we want to pick the nearest size, so if the app developer only provides 64x64
     * it doesn't get scaled up in a blurry way.
     */
    private fun copyLogo(shell: Shell, params: DownloadPageParams): DownloadPageParams {
        val inPath = siteIcons.result

        Logger.trace { "Looking for the site logo in $inPath" }

        // An SVG from the logo task takes precedence over bitmaps and is recorded at size 256.
        val svgLogo = inPath.listDirectoryEntries("*.svg")
        if (svgLogo.isNotEmpty()) {
            shell.cp(svgLogo.single(), "./icon.svg")
            return params.copy(iconFile = "icon.svg", iconSize = 256)
        }

        // With no resolved bitmaps either, the parameters come back unchanged and the page has no
        // icon.
        val resolved = siteIcons.resolved
        if (resolved.isEmpty()) {
            return params
        } else {
            val icon = findNearestSize(resolved, desiredSize = 256)

            // Skips the copy when the chosen icon already sits at the destination path, which
            // avoids copying a file onto itself.
            if (icon.path != shell.div(shell.dir(), "icon.png"))
                shell.cp(icon.path, "icon.png")

            // The recorded size is the chosen icon's real size, not the 256 requested.
            return params.copy(iconFile = "icon.png", iconSize = icon.size)
        }
    }

    /**
     * Uses the enclosing task's build context. Setting zeroImportsAreAnError to false lets input
     * definitions that match nothing pass without failing.
     */
    inner class SiteInputsTask(private val appConfig: AppConfig) : ConveyorLayoutTreeTask(build, 2) {
        override fun calculateImports() {
            zeroImportsAreAnError = false
            importFromInputDefinitions(appConfig.site.inputs)
        }
    }
}
