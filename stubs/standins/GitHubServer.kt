// Stand-in for GitHub's REST API (api.github.com and its upload host) as the site publisher uses it through org.kohsuke github-api: an HTTP server on this machine.
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * GitHub's REST API for the calls a release makes: repositories, releases (by tag, create, update) and their asset
 * uploads, and the git database (refs, blobs, trees, commits). It keeps what it is sent in [repositories], which
 * exist once [addRepository] makes them. Point the client at [url] with `conveyor.github-api-url`.
 */
class GitHubServer(port: Int = 0) : AutoCloseable {
    class Release(val id: Long, val tag: String, var name: String, var body: String) {
        val assets = LinkedHashMap<String, ByteArray>()
    }

    class Commit(val tree: String, val parents: List<String>, val message: String)

    class Repository(val owner: String, val name: String) {
        val releases = ArrayList<Release>()
        val blobs = HashMap<String, ByteArray>()
        /** Trees by SHA: path to blob SHA. */
        val trees = HashMap<String, Map<String, String>>()
        val commits = HashMap<String, Commit>()
        /** Refs such as `refs/heads/main`, to commit SHAs. */
        val refs = HashMap<String, String>()

        /** The files of the tree at the head of [branch], by path. */
        fun files(branch: String): Map<String, ByteArray> =
            trees.getValue(commits.getValue(refs.getValue("refs/heads/$branch")).tree).mapValues { blobs.getValue(it.value) }
    }

    val repositories = ConcurrentHashMap<String, Repository>()
    private var nextId = 1L

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val url: URI get() = URI("http://localhost:${server.address.port}")

    /** A repository whose default branch `main` holds one empty commit. */
    fun addRepository(owner: String, name: String) = Repository(owner, name).also { repo ->
        repo.trees[sha("tree", "")] = emptyMap()
        repo.commits[sha("commit", "initial")] = Commit(sha("tree", ""), emptyList(), "Initial commit")
        repo.refs["refs/heads/main"] = sha("commit", "initial")
        repositories["$owner/$name"] = repo
    }

    private fun sha(type: String, content: String) = sha(type, content.toByteArray())
    private fun sha(type: String, content: ByteArray) = MessageDigest.getInstance("SHA-1")
        .digest("$type ${content.size}\u0000".toByteArray() + content).joinToString("") { "%02x".format(it) }

    private class Reply(val status: Int, val json: JsonElement?)

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val path = exchange.requestURI.rawPath.split("/").map { URLDecoder.decode(it, Charsets.UTF_8) }
        val body = exchange.requestBody.readBytes()
        val reply = try {
            route(method, path.drop(1), exchange.requestURI.rawQuery, body)
        } catch (e: NoSuchElementException) {
            null
        } ?: Reply(404, buildJsonObject { put("message", "Not Found") })
        val bytes = reply.json?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: List<String>, query: String?, body: ByteArray): Reply? {
        val uploads = path.firstOrNull() == "uploads"
        val p = if (uploads) path.drop(1) else path
        if (p.size < 3 || p[0] != "repos") return null
        val repo = repositories["${p[1]}/${p[2]}"] ?: return null
        val rest = p.drop(3)
        val json by lazy { Json.parseToJsonElement(body.decodeToString()).jsonObject }
        fun field(name: String) = json[name]?.jsonPrimitive?.content
        val api = "$url/repos/${repo.owner}/${repo.name}"
        return when {
            rest.isEmpty() && method == "GET" -> Reply(200, repoJson(repo, api))
            rest.size == 3 && rest[0] == "releases" && rest[1] == "tags" && method == "GET" ->
                repo.releases.firstOrNull { it.tag == rest[2] }?.let { Reply(200, releaseJson(it, api)) }
            rest == listOf("releases") && method == "POST" -> {
                val tag = field("tag_name")!!
                if (repo.releases.any { it.tag == tag })
                    Reply(422, Json.parseToJsonElement("""{"message":"Validation Failed","errors":[{"resource":"Release","code":"already_exists","field":"tag_name"}]}"""))
                else Release(nextId++, tag, field("name") ?: tag, field("body") ?: "").let { repo.releases += it; Reply(201, releaseJson(it, api)) }
            }
            // Only name and body are applied here; GitHub's update also changes tag_name, draft,
            // prerelease and the other fields sent.
            rest.size == 2 && rest[0] == "releases" && method == "PATCH" -> repo.releases.first { it.id == rest[1].toLong() }.let {
                field("name")?.let { n -> it.name = n }
                field("body")?.let { b -> it.body = b }
                Reply(200, releaseJson(it, api))
            }
            uploads && rest.size == 3 && rest[0] == "releases" && rest[2] == "assets" && method == "POST" -> {
                val release = repo.releases.first { it.id == rest[1].toLong() }
                val name = URLDecoder.decode(query!!.split("&").first { it.startsWith("name=") }.removePrefix("name="), Charsets.UTF_8)
                // An asset with the same name as an existing one silently replaces it here, while
                // GitHub rejects the upload with 422 already_exists.
                release.assets[name] = body
                Reply(201, buildJsonObject { put("id", nextId++); put("name", name); put("size", body.size); put("url", "$api/releases/assets/$name") })
            }
            rest.firstOrNull() != "git" -> null
            rest.size >= 3 && rest[1] == "refs" && method == "GET" -> refReply(repo, api, "refs/" + rest.drop(2).joinToString("/"), 200)
            rest.size == 2 && rest[1] == "refs" && method == "POST" -> {
                // An existing ref is overwritten here, and an unknown SHA gives 404, while GitHub
                // answers 422 in both cases.
                repo.refs[field("ref")!!] = repo.commits.keys.first { it == field("sha") }
                refReply(repo, api, field("ref")!!, 201)
            }
            rest.size >= 3 && rest[1] == "refs" && method == "PATCH" -> {
                val ref = "refs/" + rest.drop(2).joinToString("/")
                // The force flag is ignored and any known commit is accepted, while GitHub rejects
                // a non-fast-forward update with 422 unless force is true.
                repo.refs[ref] = repo.commits.keys.first { it == field("sha") }
                refReply(repo, api, ref, 200)
            }
            rest == listOf("git", "blobs") && method == "POST" -> {
                val content = field("content")!!.let { if (field("encoding") == "base64") Base64.getMimeDecoder().decode(it) else it.toByteArray() }
                val sha = sha("blob", content)
                repo.blobs[sha] = content
                Reply(201, buildJsonObject { put("sha", sha); put("url", "$api/git/blobs/$sha") })
            }
            rest == listOf("git", "trees") && method == "POST" -> {
                // The base tree may be given as a commit, which stands for its tree.
                val entries = HashMap(field("base_tree")?.let { repo.trees.getValue(repo.commits[it]?.tree ?: it) } ?: emptyMap())
                for (entry in json.getValue("tree").jsonArray.map { it.jsonObject })
                    // Each entry must give the SHA of a blob already posted here; GitHub also
                    // accepts inline content and a null SHA that deletes the path.
                    entries[entry.getValue("path").jsonPrimitive.content] = repo.blobs.keys.first { it == entry.getValue("sha").jsonPrimitive.content }
                // This hashes the map's text, not git's tree format, so the SHA differs from the
                // one GitHub gives for the same entries (and likewise for commits below).
                val sha = sha("tree", entries.toSortedMap().toString())
                repo.trees[sha] = entries
                // GitHub lists the tree's entries in this array; it is always empty here.
                Reply(201, buildJsonObject { put("sha", sha); put("url", "$api/git/trees/$sha"); putJsonArray("tree") {}; put("truncated", false) })
            }
            rest == listOf("git", "commits") && method == "POST" -> {
                val parents = json["parents"]?.jsonArray?.map { repo.commits.keys.first { k -> k == it.jsonPrimitive.content } } ?: emptyList()
                val commit = Commit(repo.trees.keys.first { it == field("tree") }, parents, field("message")!!)
                val sha = sha("commit", "${commit.tree} $parents ${commit.message}")
                repo.commits[sha] = commit
                Reply(201, buildJsonObject { put("sha", sha); put("url", "$api/git/commits/$sha"); put("message", commit.message) })
            }
            else -> null
        }
    }

    private fun repoJson(repo: Repository, api: String) = buildJsonObject {
        put("id", repo.hashCode()); put("name", repo.name); put("full_name", "${repo.owner}/${repo.name}")
        putJsonObject("owner") { put("login", repo.owner) }
        put("default_branch", "main"); put("url", api); put("html_url", "$url/${repo.owner}/${repo.name}")
    }

    private fun releaseJson(release: Release, api: String) = buildJsonObject {
        put("id", release.id); put("tag_name", release.tag); put("name", release.name); put("body", release.body)
        put("url", "$api/releases/${release.id}")
        put("upload_url", "$url/uploads/repos/${api.substringAfter("/repos/")}/releases/${release.id}/assets{?name,label}")
    }

    private fun refReply(repo: Repository, api: String, ref: String, status: Int) = repo.refs[ref]?.let { sha ->
        Reply(status, buildJsonObject {
            put("ref", ref); put("url", "$api/git/$ref")
            putJsonObject("object") { put("type", "commit"); put("sha", sha); put("url", "$api/git/commits/$sha") }
        })
    }

    override fun close() = server.stop(0)
}

/** Runs the server on the port given (default 8319) with the repositories named `OWNER/NAME`, until the process ends. */
fun main(args: Array<String>) {
    val server = GitHubServer(args.firstOrNull()?.toInt() ?: 8319)
    args.drop(1).forEach { server.addRepository(it.substringBefore("/"), it.substringAfter("/")) }
    println("GitHub API at ${server.url}")
}
