/*
 * Publishes a finished download site to the destination in the site's copy-to setting, and does
 * the same for the old site when the site is being moved. `build` checks the two configurations
 * against each other, then calls `uploadSite` for each site, which splits the files into stable
 * and volatile sets and sends them to GitHub, to S3, or through a generic `Shell` copy. Every
 * transport goes through `uploadFiles`, which gives each file its own progress sub-task. S3 and
 * generic uploads of the new site then have their HTTP range support checked.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.ProgressStreamCombiner
import dev.hydraulic.progress.utils.inputStreamWithProgress
import dev.hydraulic.progress.utils.withProgress
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.mac.digestToByteArray
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Properties
import kotlin.io.path.inputStream
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.kohsuke.github.GHException
import org.kohsuke.github.GHFileNotFoundException
import org.kohsuke.github.GHTreeBuilder
import org.kohsuke.github.GitHubBuilder
import org.kohsuke.github.HttpException
import org.tinylog.kotlin.Logger
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.PutObjectRequest
import software.amazon.awssdk.services.s3.model.S3Exception

/**
 * Copies the built download site (and the old site, when moving) to the destination configured in `app.site.copy-to`.
 */
@SiteScope
class CopiedSiteTask(
    val site: SiteTask,
    private val config: SiteConfig,
    appConfig: AppConfig,
    @OptionalDependency
    var oldSite: OldSiteTask?
) : BuildTask {
    /**
     * Used only in the body text of the GitHub release.
     */
    private val displayName = appConfig.displayName
    /**
     * The revision is appended only when it is non-zero: version "1.2" with revision 3 gives the
     * tag "1.2.3", and with revision 0 gives "1.2".
     */
    private val gitHubTag = appConfig.version + if (appConfig.revision == 0) "" else ".${appConfig.revision}"

    /**
     * Any reason the base task gives comes first; otherwise the task counts as disabled until a
     * copy-to destination is set.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        super.getTaskUnavailability() ?: if (config.copyTo != null) null else BuildTask.DisabledByConfiguration("app.site.copy-to", "Please provide a destination to copy to in app.site.copy-to")

    /**
     * Runs `upload` once per file in map order. The map value is the file's directory relative to
     * the site root, with "" for the root.
     */
    private fun uploadFiles(shell: Shell, fileMap: Map<Path, String>, message: String, upload: (Shell, Path, String) -> Unit) {
        // Saved so the caller's tracker comes back in the finally block, even if an upload throws
        // partway through.
        val originalProgressTracker = shell.progressTracker
        try {
            val combiner = ProgressStreamCombiner(true, shell.progressTracker)
            // Each sub-task starts at 0 of the file's byte size, so the combined total covers
            // every file before the first byte is sent.
            val fileTrackers = fileMap.mapValues { (file, _) ->
                combiner.addSubTask().also { it.report(ProgressReport.create(null, Files.size(file), 0L, ProgressReport.Units.BYTES)) }
            }
            combiner.report(ProgressReport.create(message, 1, 0, ProgressReport.Units.BYTES))
            for ((file, dir) in fileMap) {
                // Pointing the shell at this file's sub-task means anything the transport reports
                // through `shell.progressTracker` is counted against this file.
                shell.trackProgressWith(fileTrackers[file]!!)
                upload(shell, file, dir)
            }
        } finally {
            shell.trackProgressWith(originalProgressTracker)
        }
    }

    override fun build(shell: Shell) {
        // When move-from is absent the right-hand side is null. This check stops the old and new
        // sites from sharing a URL.
        if (config.baseURL == config.moveFrom?.baseURL)
            throw UserError("The values of `app.site.base-url` and `app.site.move-from.base-url` must not be the same.")
        // With one shared destination, the old-site upload would overwrite the new site's files.
        if (config.copyTo == config.moveFrom?.copyTo)
            throw UserError("The values of `app.site.copy-to` and `app.site.move-from.copy-to` must not be the same.")
        uploadSite(shell, site.result, config, true, "app.site")
        // `oldSite` is only present when moving, and the code assumes `moveFrom` is set in that
        // case.
        oldSite?.let {
            if (config.moveFrom!!.copyTo == null) {
                PrintUtils.warnOnce(MimeTypedString.markdown("You haven't specified a value for `app.site.move-from.copy-to`. You can run `conveyor make old-site` and copy files to the old site manually."))
            } else {
                uploadSite(shell, it.result, config.moveFrom!!, false, "app.site.move-from")
            }
        }
    }
    /**
     * `config` here is the block being uploaded: the new site's or move-from's. `configPath` names
     * it in error messages.
     */
    private fun uploadSite(shell: Shell, input: Path, config: DownloadSiteInfo, isNewSite: Boolean, configPath: String) {
        val copyTo = config.copyTo!!
        // `splitFilesByVolatility` returns the volatile map first, and the destructuring order
        // matches that.
        val (volatileFiles, stableFiles) = splitFilesByVolatility(input)
        when {
            // GitHub uploads never get a range check. For the other two transports, only the new
            // site (`isNewSite`) is checked.
            copyTo.startsWith("github:") -> uploadToGitHub(input, copyTo, shell, stableFiles, volatileFiles, config, configPath)
            copyTo.startsWith("s3:") -> {
                uploadToS3(copyTo, shell, stableFiles, volatileFiles, config, configPath)
                if (!isNewSite)
                    return
                checkRangeSupport()
            }
            else -> {
                uploadGeneric(copyTo, shell, stableFiles, volatileFiles)
                if (!isNewSite)
                    return
                checkRangeSupport()
            }
        }
    }

    /**
     * Opens a shell at the destination and copies through it. IO failures become a `UserError` so
     * the build reports them as user-facing problems.
     */
    private fun uploadGeneric(copyTo: String, shell: Shell, stableFiles: Map<Path, String>, volatileFiles: Map<Path, String>) {
        Shell.at(copyTo).use { remoteShell ->
            remoteShell.trackProgressWith(shell.progressTracker)
            try {
                // Stable files go before volatile ones, so the versioned packages are in place
                // before anything that points at them.
                uploadFiles(remoteShell, stableFiles, "Copying stable files", ::uploadGenericFile)
                uploadFiles(remoteShell, volatileFiles, "Copying volatile files", ::uploadGenericFile)
            } catch(e: IOException) {
                throw UserError(e)
            }
        }
    }

    private fun uploadToS3(copyTo: String, shell: Shell, stableFiles: Map<Path, String>, volatileFiles: Map<Path, String>, config: DownloadSiteInfo, configPath: String) {
        // S3 needs its own settings block. Without one the upload stops before any client is
        // built.
        val s3Config = config.s3 ?: throw UserError("Releasing to AWS S3 requires region and credentials configuration at key `$configPath.s3`. Please see https://docs.example/redir/publishing-to-amazon-s3 to learn more.")
        val clientBuilder = S3Client.builder()
            .region(Region.of(s3Config.region))
            .credentialsProvider(
                StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(
                        s3Config.accessKeyId,
                        s3Config.secretAccessKey
                    )
                )
            )
        // A custom endpoint replaces the region's default, for example for an S3-compatible store.
        s3Config.endpoint?.let { endpoint ->
            clientBuilder.endpointOverride(endpoint)
        }
        clientBuilder.build().use { s3 ->
            val bucketAndPrefix = copyTo.removePrefix("s3:").removeSuffix("/")
            val bucket = bucketAndPrefix.substringBefore("/")
            // An empty bucket happens with input such as "s3:" or "s3:/path".
            UserError.verify(
                bucket.isNotEmpty(),
                "No bucket defined for uploading to S3. The value of `$configPath.copy-to` must be in the format \"s3:BUCKET/PATH\" (got \"${copyTo}\")."
            )
            // "my-bucket/releases" gives the prefix "releases/", while a bare "my-bucket" gives
            // "", so keys start at the bucket root.
            val prefix = bucketAndPrefix.substringAfter("/", "")
                .let { if (it.isEmpty()) "" else "$it/" }

            // Builds the object key as prefix, then relative directory, then file name. A file
            // "Release" in directory "debian" under prefix "releases/" becomes
            // "releases/debian/Release".
            fun upload(shell: Shell, file: Path, dir: String) {
                var destFilePath = if (dir.isEmpty()) "" else "$dir/"
                destFilePath += file.name
                // The base64 MD5 digest is sent as Content-MD5, so S3 rejects the object if the
                // received bytes do not match.
                val md5sum = Base64.getEncoder().encodeToString(file.digestToByteArray("MD5"))
                val size = Files.size(file)
                val putObjReq = PutObjectRequest
                    .builder()
                    .bucket(bucket)
                    .key("$prefix$destFilePath")
                    .contentType(mimeTypeFor(destFilePath))
                    .contentMD5(md5sum)
                    .build()
                try {
                    // The stream reports bytes read to the per-file sub-task that `uploadFiles`
                    // has just installed.
                    inputStreamWithProgress(file, shell.progressTracker).use { input ->
                        s3.putObject(putObjReq, RequestBody.fromInputStream(input, size))
                    }
                } catch (e: S3Exception) {
                    throw UserError(e)
                }
            }

            uploadFiles(shell, stableFiles, "Copying stable files", ::upload)
            uploadFiles(shell, volatileFiles, "Copying volatile files", ::upload)
        }
    }

    private fun uploadToGitHub(siteDir: Path, copyTo: String, shell: Shell, stableFiles: Map<Path, String>, volatileFiles: Map<Path, String>, config: DownloadSiteInfo, configPath: String) {
        // The token is passed to the GitHub client through a `Properties` object.
        val github = config.github ?: throw UserError("Releasing to GitHub requires an OAuth token. Please set it in your config at key `$configPath.github.oauth-token`.")
        val properties = Properties()
        properties["oauth"] = github.oauthToken
        // The API endpoint can be changed with a system property. Otherwise the public GitHub API
        // is used.
        properties["endpoint"] = System.getProperty("conveyor.github-api-url", "https://api.github.com")
        val repo = copyTo.removePrefix("github:")
        if (!repo.contains("/"))
            throw UserError("The GitHub repository name has to be in the format 'user/repository' (was '$repo').")

        // With `limit = 2`, everything after the first "/" becomes `repository`. The pair is used
        // to build the download link added to the release body.
        val (user, repository) = repo.split("/", limit = 2)
        try {
            val gitHub = GitHubBuilder.fromProperties(properties).build()
            val gitHubRepo = gitHub.getRepository(repo)
            // A release is never reused. A tag that already has a release stops the upload before
            // anything is created.
            if (gitHubRepo.getReleaseByTagName(gitHubTag) != null)
                throw UserError("There is already a GitHub Release of $repo for version $gitHubTag. If you need to re-release it, please delete it from GitHub.")
            val release = gitHubRepo
                .createRelease(gitHubTag)
                .name(gitHubTag)
                .body("${displayName} v${gitHubTag}")
                .create()
            val pageExtensions = listOf(".png", ".svg", ".html")
            // Files named with .png, .svg or .html are committed to the pages branch. Everything
            // else returned by `shell.ls` becomes a release asset.
            val (pagesFiles, otherFiles) = shell.ls(siteDir).partition { p -> pageExtensions.any { e -> p.fileName.toString().endsWith(e) } }
            // A single running report spans both the stable and the volatile uploads. Its total is
            // the byte sum of all asset files.
            var progressReport = ProgressReport.create("Uploading files to release", otherFiles.sumOf { Files.size(it) }, 0L, ProgressReport.Units.BYTES)
            // Asset names are the bare file names, so the site's relative directory (`dir`) is not
            // used here.
            fun uploadFile(shell: Shell, file: Path, dir: String) {
                val fileName = file.fileName.toString()
                file.inputStream().buffered().use { input ->
                    release.uploadAsset(fileName, input.withProgress(shell.progressTracker, progressReport), mimeTypeFor(fileName))
                }
                // Moves the running report forward past this file. With assets of 10 and 30 bytes,
                // the second upload reports from 10 of 40.
                progressReport = progressReport.withIncremented(Files.size(file))
            }
            val assetFiles = otherFiles.toSet()
            // Only files that are both in the walked maps and in the asset listing are uploaded.
            // Pages files are left out here.
            uploadFiles(shell, stableFiles.filterKeys { it in assetFiles }, "Uploading stable files", ::uploadFile)
            uploadFiles(shell, volatileFiles.filterKeys { it in assetFiles }, "Uploading volatile files", ::uploadFile)
            // An empty pages branch setting turns off publishing to the branch, and so does a site
            // with no page files.
            if (pagesFiles.isNotEmpty() && github.pagesBranch.isNotEmpty()) {
                val progressTracker = shell.progressTracker
                try {
                    progressTracker?.report(ProgressReport.createIndeterminate("Updating site"))
                    // If the branch exists, the new tree is based on its current tree, so existing
                    // files stay and same-named page files are replaced.
                    val (branch, treeBuilder: GHTreeBuilder) = try {
                        val branch = gitHubRepo.getRef("heads/${github.pagesBranch}")
                        Pair(branch, gitHubRepo.createTree().baseTree(branch.`object`.sha))
                    } catch (e: GHFileNotFoundException) {
                        val otherBranch = gitHubRepo.getRef("heads/${gitHubRepo.getDefaultBranch()}")
                        val newBranch = gitHubRepo.createRef("refs/heads/${github.pagesBranch}", otherBranch.`object`.sha)
                        Pair(newBranch, gitHubRepo.createTree())
                    }
                    // Every page file is added at the tree root under its bare name. The `false`
                    // argument marks it as not executable.
                    pagesFiles.forEach { pagesFile ->  treeBuilder.add(pagesFile.fileName.toString(), pagesFile.readBytes(), false) }
                    val tree = treeBuilder.create()
                    // The new commit's parent is the branch head fetched or created above, and the
                    // ref is then moved to that commit.
                    val commit = gitHubRepo
                        .createCommit()
                        .tree(tree.getSha())
                        .message("Publish version ${gitHubTag}")
                        .parent(branch.`object`.sha)
                        .create()
                    branch.updateTo(commit.getSHA1())
                } finally {
                    // Marks the step finished whether the commit succeeded or not, so the progress
                    // display does not stay indeterminate.
                    progressTracker?.report(ProgressReport.create("Updating site", 1, 1))
                }
                // The download link is added only when pages were published. It points at
                // download.html on the user's GitHub Pages host.
                release.update().body("${release.body}\n[Download](https://${user}.github.io/${repository}/download.html)").update()
            }
        } catch (e: GHFileNotFoundException) {
            Logger.error(e)
            throw UserError("GitHub repository '${repo}' not found. Please make sure it exists before making a release. If it's a private repository, check that the OAUTH token has read/write permission on the repository contents.")
        } catch (e: GHException) {
            Logger.error(e)
            throw UserError("Error interacting with GitHub.", e)
        } catch (e: HttpException) {
            Logger.error(e)
            // `GHError` turns GitHub's JSON error body into a readable summary.
            throw UserError("Error interacting with GitHub: ${GHError(e)}")
        }
    }

    /**
     * Walks the whole tree and maps each regular file to its parent directory relative to `input`,
     * using "/" separators. For example, `input/debian/Release` maps to "debian", and a file at
     * the root maps to "".
     */
    private fun splitFilesByVolatility(input: Path): Pair<Map<Path, String>, Map<Path, String>> {
        val volatileFiles = HashMap<Path, String>()
        val stableFiles = HashMap<Path, String>()
        Files.walk(input.verifyIsExistingDirectory())
            .forEach { child ->
                if (Files.isRegularFile(child)) {
                    // The value is the directory of the file relative to the site root.
                    val dir = input.relativize(child.parent).invariantSeparatorsPathString
                    if (isVolatile(child.name))
                        volatileFiles[child] = dir
                    else
                        stableFiles[child] = dir
                }
            }
        // The volatile map comes first, which is the order `uploadSite` destructures in.
        return Pair(volatileFiles, stableFiles)
    }

    /**
     * Sends a HEAD request for metadata.properties under the new site's base URL and expects
     * status 200 and an `Accept-Ranges` header other than "none". Failures are passed to
     * `siteCheckFailure` together with the configured consistency-check setting.
     */
    private fun checkRangeSupport() {
        val metadataUrl = config.baseURL.resolve("metadata.properties")
        try {
            val response = HTTP.head(metadataUrl)
            if (response.statusCode() != 200) {
                RemoteSiteCheckTask.siteCheckFailure(HTTPException(response.statusCode(), metadataUrl, response.body()), config.consistencyChecks, "Unable to check site after upload.")
            }
            val acceptRanges = response.headers().firstValue("Accept-Ranges")
            if (!acceptRanges.isPresent || acceptRanges.get() == "none")
                RemoteSiteCheckTask.siteCheckFailure(null, config.consistencyChecks, "The download site does not support range requests. Please see https://docs.example/redir/http-range-requests to learn more.")
        } catch (e: UserError) {
            // A `UserError` is rethrown unchanged, so the generic handler below does not report it
            // a second time.
            throw e
        } catch (e: Exception) {
            RemoteSiteCheckTask.siteCheckFailure(e, config.consistencyChecks, "Unable to check site after upload.")
        }
    }

    /**
     * Files that are not versioned packages or deltas. They are uploaded after the others.
     */
    private fun isVolatile(file: String) =
        setOf(".tar.gz", ".zip", ".msix", ".deb", ".delta").none { file.endsWith(it) }

    /**
     * `substringAfterLast` returns the whole string when there is no dot, so "metadata.properties"
     * matches "properties", while a bare "Release" falls through to the name set.
     */
    private fun mimeTypeFor(destFilePath: String): String = when {
        destFilePath.substringAfterLast(".") == "properties" -> "text/plain"
        destFilePath.substringAfterLast(".") == "appinstaller" -> "application/appinstaller"
        destFilePath.substringAfterLast(".") == "png" -> "image/png"
        destFilePath.substringAfterLast(".") == "rss" -> "application/rss+xml"
        destFilePath.substringAfterLast(".") == "svg" -> "image/svg+xml"
        destFilePath.substringAfterLast(".") == "html" -> "text/html"
        destFilePath.substringAfterLast(".") == "msix" -> "application/msix"
        destFilePath in setOf("InRelease", "Packages", "Release") -> "text/plain"
        else -> "application/octet-stream"
    }

    private fun uploadGenericFile(shell: Shell, file: Path, dir: String) {
        // The relative target is resolved against the remote shell's location. Root files go to
        // "./" and others to "./debian/", for example.
        shell.cp(file, if (dir.isEmpty()) "./" else "./$dir/")
    }

    /**
     * GitHub error bodies are JSON. This class keeps the top-level message and one text per entry
     * in "errors".
     */
    class GHError(e: HttpException) {
        val message: String
        val errors: List<String>

        init {
            val properties = try {
                // If the exception message is missing or is not JSON, `properties` is null and the
                // fallback text below is used.
                e.message?.let { Json.parseToJsonElement(it).jsonObject.toMap() }
            } catch (ex: SerializationException) {
                Logger.error(ex) { "Could not parse the GitHub error response as JSON" }
                null
            }
            // The fallback includes the HTTP code and the raw message, for example "HTTP error
            // 404: ...".
            message = properties?.get("message")?.jsonPrimitive?.content ?: "HTTP error ${e.responseCode}: ${e.message}"
            errors = properties?.get("errors")?.jsonArray?.mapNotNull { p ->
                val map = p.jsonObject.toMap()
                // An entry's own message wins. Otherwise resource, optional field and code are
                // joined, so {resource: Release, field: tag_name, code: already_exists} becomes
                // "Release tag_name already exists".
                map["message"]?.jsonPrimitive?.content ?: run {
                    val resource = map["resource"]?.jsonPrimitive?.content
                    val field = map["field"]?.jsonPrimitive?.content
                    val code = map["code"]?.jsonPrimitive?.content?.replace("_", " ")
                    // Entries without a resource or a code are dropped by `mapNotNull`.
                    if (resource != null && code != null) {
                        "$resource ${if (field != null) "$field " else ""}$code"
                    } else null
                }
            } ?: listOf()
        }

        /**
         * For example, "Validation Failed. Causes: Release tag_name already exists". With no
         * errors, only the message is shown.
         */
        override fun toString(): String = buildString {
            append(message)
            if (errors.isNotEmpty()) {
                append(". Causes: ")
                append(errors.joinToString(", "))
            }
        }
    }
}
