/*
 * Decides which consent dialog style an app ability needs, based on per-ability security records.
 * findAbility first checks an in-memory map for the app's cacheKey, filling it once from
 * SharedPreferences, and falls back to the bundled seed, which is loaded once per process.
 * resolveOptions maps the record it finds to a DialogStyle. refresh pulls every page from the
 * remote endpoint through SeedFetchFunction. It then replaces both the stored JSON and the
 * in-memory map, so later lookups see the new records without reading disk again.
 */
package com.zenlavan.container.security

import android.content.Context
import android.util.Log

import com.zenlavan.bundlekit.BundleKitUtils
import com.zenlavan.container.ContainerRuntime
import com.zenlavan.container.WebContainerActivity
import com.zenlavan.container.bridge.BridgeTaskCoroutine
import com.zenlavan.container.runtime.AiAppManifest
import com.stepx.aiapp.p9f11f3d9dbd3.R

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.json.JSONObject

/**
 * 能力安全记录的缓存、缺省记录与弹窗样式判定。
 *
 * 查询顺序：应用级缓存(SharedPreferences，按 applicationId+apiKey 分桶) > 随包的缺省记录
 * (res/raw/ability_security_seed)。
 */
object AbilitySecurityManager {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * An empty map stored here means "looked up, nothing saved". The preferences are read at most
     * once per key until refresh replaces the entry.
     */
    private val cacheByKey = ConcurrentHashMap<String, Map<String, AbilitySecurity>>()

    internal val loadingKeys = ConcurrentHashMap.newKeySet<String>()

    /** 缺省记录，首次查询未命中缓存时懒加载。 */
    @Volatile
    private var seed: Map<String, AbilitySecurity>? = null

    /** 按 applicationId 与 apiKey 的 SHA-256 生成缓存键。 */
    fun cacheKey(applicationId: String, apiKey: String): String {
        // The NUL separator keeps ("ab","c") and ("a","bc") from hashing the same input.
        val bytes = (applicationId + "\u0000" + apiKey).toByteArray(Charsets.UTF_8)
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Java formats each negative byte as unsigned, so -1 becomes "ff" and the key ends in
        // exactly 64 hex characters.
        return "project_records_v1_" + sha.joinToString("") { "%02x".format(it) }
    }

    fun saveRecords(context: Context, cacheKey: String, records: Collection<AbilitySecurity>) {
        // This is the same preferences file findAbility reads, so what is saved here is what a
        // cache miss there loads.
        val sp = context.applicationContext.getSharedPreferences("capsule_ability_security", Context.MODE_PRIVATE)
        val obj = JSONObject()
        records.forEach { r ->
            obj.put(r.abilityName, JSONObject().put("dataLevel", r.dataLevel).put("appName", r.appName).put("redLine", r.redLine))
        }
        // The JSON string replaces the key's whole value, not merged with it. JSONObject.put with
        // null drops the field, so null values read back as absent.
        sp.edit().putString(cacheKey, obj.toString()).apply()
    }

    /** 解析缓存 JSON：abilityName → 记录。 */
    fun parseRecords(raw: String): Map<String, AbilitySecurity> {
        // Malformed JSON throws here; findAbility catches that and treats the cache as empty.
        val obj = JSONObject(raw)
        return buildMap {
            for (k in obj.keys()) {
                // Entries that are not objects are skipped instead of failing the whole map.
                val r = obj.optJSONObject(k) ?: continue
                put(
                    k,
                    AbilitySecurity(
                        k,
                        BundleKitUtils.optStringOrNull("dataLevel", r),
                        BundleKitUtils.optStringOrNull("appName", r),
                        BundleKitUtils.optStringOrNull("redLine", r)?.toIntOrNull(),
                    ),
                )
            }
        }
    }

    /** 取 dataLevel 开头 D 后的数字；无法解析时为 null。 */
    fun parseDigitLevel(dataLevel: String?): Int? = digitLevelPattern.find(dataLevel?.trim().orEmpty())?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Only the first digit after a leading D is taken: "D3" gives 3, "d12" gives 1, "L3" gives
     * null.
     */
    private val digitLevelPattern = Regex("^[Dd](\\d)")

    /** 读取随包的缺省记录；读取或解析失败时为空。 */
    fun loadSeed(activity: WebContainerActivity): Map<String, AbilitySecurity> = runCatching {
        val raw = activity.resources.openRawResource(R.raw.ability_security_seed).bufferedReader().use { it.readText() }
        // The seed uses the response format, so a seed without code 200 throws and becomes empty.
        // If two records share a name, associateBy keeps the last one.
        parsePage(raw).records.associateBy { it.abilityName }
    }.getOrElse { e ->
        Log.w("Capsule", "ability security seed unreadable", e)
        // findAbility stores this empty map as the seed, so a bad seed is not read again.
        emptyMap()
    }

    /** 解析一页接口响应；code 不为 200 时抛出 IllegalArgumentException。 */
    fun parsePage(raw: String): AbilitySecurityPage {
        val obj = JSONObject(raw)
        // A missing code defaults to -1, so such responses are rejected.
        val code = obj.optInt("code", -1)
        if (code != 200) {
            throw IllegalArgumentException("abilitySecurity code=$code msg=${obj.optString("msg")}")
        }
        // A missing data field counts as a valid empty page; its total of 0 ends refresh's loop.
        val data = obj.optJSONObject("data") ?: return AbilitySecurityPage(emptyList(), 1, 0, 0)
        val array = data.optJSONArray("records")
        val records = buildList {
            for (index in 0 until (array?.length() ?: 0)) {
                val item = array?.optJSONObject(index) ?: continue
                val name = item.optString("abilityName").trim()
                // Blank names are dropped, so every record has a usable lookup key.
                if (name.isEmpty()) continue
                add(
                    AbilitySecurity(
                        name,
                        BundleKitUtils.optStringOrNull("dataLevel", item),
                        BundleKitUtils.optStringOrNull("appName", item),
                        BundleKitUtils.optStringOrNull("redLine", item)?.toIntOrNull(),
                    ),
                )
            }
        }
        // Missing paging fields fall back to this page's counts. With 7 records and no total,
        // total is 7, so refresh stops after this page.
        return AbilitySecurityPage(
            records,
            data.optInt("current", 1),
            data.optInt("size", records.size),
            data.optInt("total", records.size),
        )
    }

    /** 查能力安全记录：应用级缓存 > 缺省记录，均未命中为 null。 */
    fun findAbility(activity: WebContainerActivity, manifest: AiAppManifest, abilityName: String): AbilitySecurity? {
        val name = abilityName.trim()
        val key = cacheKey(manifest.applicationId, manifest.apiKey)
        // Double-checked locking: the read outside the lock needs no lock, and the re-check inside
        // it lets only one thread read preferences for a key.
        val cached = cacheByKey[key] ?: synchronized(this) {
            cacheByKey[key] ?: run {
                val raw = activity.applicationContext
                    .getSharedPreferences("capsule_ability_security", Context.MODE_PRIVATE)
                    .getString(key, null)
                val loaded = if (raw == null) {
                    emptyMap()
                } else {
                    // An unreadable cache is stored as empty and is not parsed again until refresh
                    // overwrites it.
                    runCatching { parseRecords(raw) }.getOrElse { e ->
                        Log.w("Capsule", "ability security cache unreadable", e)
                        emptyMap()
                    }
                }
                cacheByKey[key] = loaded
                loaded
            }
        }
        // seed is volatile and assigned under the lock, so one copy is shared by all apps.
        val seedMap = seed ?: synchronized(this) { seed ?: loadSeed(activity).also { seed = it } }
        // The cache wins per ability; a name missing from the cache still falls through to the
        // seed.
        return cached[name] ?: seedMap[name]
    }

    /** 后台刷新记录；失败只记日志。 */
    suspend fun refreshAbility(context: Context, manifest: AiAppManifest) = BridgeTaskCoroutine().refreshSecurity(context, manifest)

    /**
     * 从 ContainerConfig.abilitySecurityUrl 分页拉取记录(每页 100 条，最多 50 页)，存入应用级缓存与内存缓存，
     * 返回记录数。地址未配置、请求或解析失败时抛出，缓存不变。
     */
    fun refresh(context: Context, manifest: AiAppManifest): Int {
        val base = ContainerRuntime.config.abilitySecurityUrl
        if (base.isNullOrBlank()) throw IllegalStateException("abilitySecurityUrl not set")
        val key = cacheKey(manifest.applicationId, manifest.apiKey)
        // The separator depends on the base address: "…/list?x=1" gets "&applicationId=…", while a
        // base without "?" gets "?".
        val query = (if (base.contains('?')) "&" else "?") +
            "applicationId=" + URLEncoder.encode(manifest.applicationId, "UTF-8") +
            "&apiKey=" + URLEncoder.encode(manifest.apiKey, "UTF-8")
        // Keyed by abilityName, so a name repeated across pages keeps one entry, the later page's
        // record.
        val all = LinkedHashMap<String, AbilitySecurity>()
        var read = 0
        // Reads at most 50 pages of 100, so at most 5000 records.
        for (current in 1..50) {
            // A blocking GET on the caller's thread. An HTTP or code error throws here, before
            // anything is saved.
            val page = parsePage(SeedFetchFunction(0, this).invoke("$base$query&current=$current&size=100") as String)
            page.records.forEach { all[it.abilityName] = it }
            read += page.records.size
            // Stops on an empty page or once the read count reaches total. With total 230, pages
            // of 100, 100 and 30 give read 230, and the loop stops after page 3.
            if (page.records.isEmpty() || read >= page.total) break
        }
        // Saving happens only after every page succeeds, so a failure leaves both caches
        // unchanged.
        saveRecords(context, key, all.values)
        cacheByKey[key] = all
        // Returns the number of distinct names, which can be less than read.
        return all.size
    }

    /**
     * 单能力弹窗样式：红线→二选一；否则数字等级 0-2 放行，3-4 三档；其余(含无记录)二选一。
     */
    fun resolveOptions(activity: WebContainerActivity, manifest: AiAppManifest, abilityName: String): DialogStyle {
        val rec = findAbility(activity, manifest, abilityName)
        return when {
            // A redLine of 1 overrides any data level.
            rec?.redLine == 1 -> DialogStyle.TWO_OPTIONS
            else -> when (parseDigitLevel(rec?.dataLevel)) {
                0, 1, 2 -> DialogStyle.PASS
                3, 4 -> DialogStyle.THREE_OPTIONS
                else -> DialogStyle.TWO_OPTIONS
            }
        }
    }
}

/**
 * parsePage builds this from records, current, size and total, in that order.
 */
typealias AbilitySecurityPage = PageResult
