package me.seldebex.fastdl

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Catalog client: index meta, the category tree, title lists, search and full records, read as
 * JSON from the catalog server. Every call blocks, so callers run it off the main thread; any
 * failure surfaces as [ApiException].
 */
object HsApi {
    const val CATALOG = "https://seldebex.erista.me"
    const val CONTENT = "https://download4.erista.me"
    // Settings that point the catalog and content servers elsewhere.
    const val CATALOG_SERVER = "catalog_server"
    const val CONTENT_SERVER = "content_server"

    class IndexMeta(val titles: Long, val size: Long)
    class Subcategory(val id: Int, val name: String, val disp: String, val titles: Long)
    class Category(
        val id: Int, val name: String, val disp: String, val prio: Int, val titles: Long,
        val subcategories: List<Subcategory>,
    )
    class Title(
        val id: Int, val cat: Int, val size: Long, val subcat: Int, val name: String,
        val altName: String?, val prod: String, val dlCount: Long, val version: Int,
        val added: Long, val updated: Long,
    )
    class FullTitle(
        val id: Int, val titleId: String, val name: String, val prod: String, val region: String,
        val size: Long, val version: Int, val description: String,
    )

    fun indexMeta(ctx: Context): IndexMeta =
        get(ctx, "meta") { JSONObject(it).run { IndexMeta(getLong("titles"), getLong("size")) } }

    fun categories(ctx: Context): List<Category> = get(ctx, "categories") { objects(JSONArray(it)).map { c ->
        Category(c.getInt("id"), c.getString("name"), c.optString("disp"), c.getInt("prio"), c.getLong("titles"),
            objects(c.getJSONArray("subcategories")).map {
                Subcategory(it.getInt("id"), it.getString("name"), it.optString("disp"), it.getLong("titles"))
            })
    } }

    /** Titles of category [cat], or of its subcategory [sub] when given. */
    fun titles(ctx: Context, cat: Int, sub: Int? = null): List<Title> =
        get(ctx, "titles?cat=$cat" + (sub?.let { "&sub=$it" } ?: ""), ::titleList)

    /** [by] is a search_by value: Text, TitleID or ProductCode. */
    fun search(ctx: Context, by: String, q: String): List<Title> =
        get(ctx, "search?by=${Uri.encode(by)}&q=${Uri.encode(q)}", ::titleList)

    fun title(ctx: Context, id: Int): FullTitle = get(ctx, "title/$id") { JSONObject(it).run {
        FullTitle(getInt("id"), getString("title_id"), getString("name"), getString("prod"),
            optString("region"), getLong("size"), optInt("version"), optString("desc"))
    } }

    /** Where a title's content is fetched from. */
    fun contentUrl(ctx: Context, id: Int) = "${Prefs.str(ctx, CONTENT_SERVER, CONTENT)}/content/$id"

    private fun titleList(json: String) = objects(JSONArray(json)).map {
        Title(it.getInt("id"), it.getInt("cat"), it.getLong("size"), it.getInt("sub"), it.getString("name"),
            it.optString("alt").ifEmpty { null }, it.getString("prod"), it.optLong("dl"), it.optInt("ver"),
            it.optLong("added"), it.optLong("updated"))
    }

    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    /** Fetches [path] and hands the body to [parse]; a bad answer fails like a lost connection. */
    private fun <T> get(ctx: Context, path: String, parse: (String) -> T): T {
        val url = "${Prefs.str(ctx, CATALOG_SERVER, CATALOG)}/api/$path"
        try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 15000 }
            try {
                if (c.responseCode != 200) throw ApiException("Catalog answered ${c.responseCode} for $path")
                return parse(c.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8))
            } finally { c.disconnect() }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("Catalog unreachable: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
