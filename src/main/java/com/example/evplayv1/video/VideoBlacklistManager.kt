/*
 * Keeps a list of app entries, each a package name plus keywords, in memory and in
 * SharedPreferences, and answers whether a given package or process name matches one. Construction
 * reads the JSON cache and falls back to the built-in list when that yields nothing.
 * updateFromServer replaces both the in-memory list and the cache with the server's list, at most
 * once per interval after a success. The lookup methods read only the in-memory list, so a
 * successful update takes effect for the next lookup. saveToCache and parseBlacklistJson share one
 * JSON shape, so their field names must stay in step.
 */
package com.example.evplayv1.video

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.evplayv1.data.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages the blacklist of video apps for video scanning,
 * matched by package name or by keyword in the process name
 */
class VideoBlacklistManager(private val context: Context) {

    /**
     * Preference file name, the two keys and the refresh interval are shared by the cache reads
     * and writes and by the update check, so renaming a key strands data already stored under the
     * old one.
     */
    companion object {
        private const val TAG = "VideoBlacklistManager"
        private const val PREFS_NAME = "video_blacklist"
        private const val KEY_BLACKLIST = "blacklist_json"
        private const val KEY_LAST_UPDATE = "last_update"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, compared directly against differences of
         * System.currentTimeMillis values.
         */
        private const val UPDATE_INTERVAL = 24 * 60 * 60 * 1000L // 24 hours

        // Hardcoded default blacklist - used as fallback when the cache is empty
        private val DEFAULT_BLACKLIST_ENTRIES = listOf(
            // News Apps
            BlacklistEntry(0, "com.abc.abcnews", "ABC News", listOf("abc.abcnews")),
            BlacklistEntry(0, "com.apnews.reader", "AP News", listOf("apnews")),
            BlacklistEntry(0, "com.bbc.iplayer", "BBC iPlayer", listOf("bbc.iplayer")),
            BlacklistEntry(0, "com.bbcworldservice.android", "BBC News", listOf("bbcworldservice")),
            BlacklistEntry(0, "com.bloomberg.android.plus", "Bloomberg", listOf("bloomberg")),
            BlacklistEntry(0, "com.cnn.mobile.android.phone", "CNN", listOf("cnn.mobile")),
            BlacklistEntry(0, "com.foxnews.android", "Fox News", listOf("foxnews")),
            BlacklistEntry(0, "com.guardian", "The Guardian", listOf("guardian")),
            BlacklistEntry(0, "com.msnbc.android", "MSNBC", listOf("msnbc")),
            BlacklistEntry(0, "com.nytimes.android", "New York Times", listOf("nytimes")),
            BlacklistEntry(0, "com.usatoday.android.news", "USA Today", listOf("usatoday")),
            BlacklistEntry(0, "com.washingtonpost.android", "Washington Post", listOf("washingtonpost")),
            // Streaming Services
            BlacklistEntry(0, "com.adultwim.videoapp.android", "Adult Swim", listOf("adultwim")),
            BlacklistEntry(0, "com.amc", "AMC", listOf("amc")),
            BlacklistEntry(0, "com.apple.atve.androidtv.appletv", "Apple TV+", listOf("appletv", "apple.atve")),
            BlacklistEntry(0, "com.cbs.app", "Paramount+", listOf("paramount", "cbs")),
            BlacklistEntry(0, "com.channel4.ondemand", "All 4", listOf("channel4")),
            BlacklistEntry(0, "com.crunchyroll.android", "Crunchyroll", listOf("crunchyroll")),
            BlacklistEntry(0, "com.dazn", "DAZN", listOf("dazn")),
            BlacklistEntry(0, "com.discovery.dplay", "Discovery+", listOf("discovery", "dplay")),
            BlacklistEntry(0, "com.disney.disneyplus", "Disney+", listOf("disney", "disneyplus")),
            BlacklistEntry(0, "com.dramafever", "DramaFever", listOf("dramafever")),
            BlacklistEntry(0, "com.espn.score_center", "ESPN", listOf("espn")),
            BlacklistEntry(0, "com.fox.now", "FOX Now", listOf("fox.now")),
            BlacklistEntry(0, "com.fubo.mobile.android", "fuboTV", listOf("fubo")),
            BlacklistEntry(0, "com.funimation.mobile", "Funimation", listOf("funimation")),
            BlacklistEntry(0, "com.fxnetworks.fxnow", "FXNOW", listOf("fxnetworks")),
            BlacklistEntry(0, "com.hbo.hbonow", "HBO Max", listOf("hbo", "hbomax")),
            BlacklistEntry(0, "com.hotstar.android", "Disney+ Hotstar", listOf("hotstar")),
            BlacklistEntry(0, "com.hulu.plus", "Hulu", listOf("hulu")),
            BlacklistEntry(0, "com.itv.stvplayer", "ITVX", listOf("itv.stvplayer")),
            BlacklistEntry(0, "com.nbcuni.nbc.dramas", "NBC", listOf("nbcuni", "nbc")),
            BlacklistEntry(0, "com.netflix.mediaclient", "Netflix", listOf("netflix")),
            BlacklistEntry(0, "com.nfl.fantasy.core.android", "NFL", listOf("nfl")),
            BlacklistEntry(0, "com.peacocktv.peacockandroid", "Peacock", listOf("peacock")),
            BlacklistEntry(0, "com.philo.philo", "Philo", listOf("philo")),
            BlacklistEntry(0, "com.plexapp.android", "Plex", listOf("plexapp")),
            BlacklistEntry(0, "com.amazon.avod.thirdpartyclient", "Prime Video", listOf("amazon.avod", "primevideo")),
            BlacklistEntry(0, "com.nousguide.android.rbtv", "Red Bull TV", listOf("rbtv", "redbull")),
            BlacklistEntry(0, "com.showtime.standalone", "Showtime", listOf("showtime")),
            BlacklistEntry(0, "com.sling", "Sling TV", listOf("sling")),
            BlacklistEntry(0, "com.tubitv", "Tubi", listOf("tubitv")),
            BlacklistEntry(0, "com.turner.tbs", "TBS", listOf("turner.tbs")),
            BlacklistEntry(0, "com.turner.tnt", "TNT", listOf("turner.tnt")),
            BlacklistEntry(0, "com.viki.android", "Viki", listOf("viki")),
            BlacklistEntry(0, "com.vudu.air", "Vudu", listOf("vudu")),
            BlacklistEntry(0, "com.wbd.stream", "Max", listOf("wbd.stream", "hbomax")),
            BlacklistEntry(0, "diva.directv.stream", "DIRECTV STREAM", listOf("directv.stream")),
            BlacklistEntry(0, "com.bamnetworks.mlbtv", "MLB.TV", listOf("mlbtv", "bamnetworks")),
            // Media Players
            BlacklistEntry(0, "com.inisoft.mediaplayer.a", "ALLPlayer", listOf("allplayer", "inisoft")),
            BlacklistEntry(0, "com.archos.mediacenter.video", "Archos Video Player", listOf("archos")),
            BlacklistEntry(0, "com.bsplayer.bspandroid.free", "BSPlayer", listOf("bsplayer")),
            BlacklistEntry(0, "com.kmplayer", "KMPlayer", listOf("kmplayer")),
            BlacklistEntry(0, "com.kapp.youtube.final", "KMPlayer - All Video Player", listOf("kapp")),
            BlacklistEntry(0, "com.mxtech.videoplayer.ad", "MX Player", listOf("mxplayer", "mxtech")),
            BlacklistEntry(0, "com.mxtech.videoplayer.pro", "MX Player Pro", listOf("mxplayer", "mxtech")),
            BlacklistEntry(0, "com.playit.videoplayer", "PLAYit", listOf("playit")),
            BlacklistEntry(0, "org.videolan.vlc", "VLC", listOf("vlc", "videolan")),
            BlacklistEntry(0, "video.player.videoplayer", "Video Player All Format", listOf("videoplayer")),
            BlacklistEntry(0, "com.xplayer.video.player", "XPlayer", listOf("xplayer")),
            // Browsers
            BlacklistEntry(0, "com.android.browser", "Android Browser", listOf("android.browser")),
            BlacklistEntry(0, "com.android.chrome", "Chrome", listOf("chrome")),
            BlacklistEntry(0, "com.brave.browser", "Brave", listOf("brave.browser")),
            BlacklistEntry(0, "com.cake.browser", "Cake Browser", listOf("cake.browser")),
            BlacklistEntry(0, "com.chrome.beta", "Chrome Beta", listOf("chrome.beta")),
            BlacklistEntry(0, "com.chrome.canary", "Chrome Canary", listOf("chrome.canary")),
            BlacklistEntry(0, "com.chrome.dev", "Chrome Dev", listOf("chrome.dev")),
            BlacklistEntry(0, "com.duckduckgo.mobile.android", "DuckDuckGo", listOf("duckduckgo")),
            BlacklistEntry(0, "com.ecosia.android", "Ecosia", listOf("ecosia")),
            BlacklistEntry(0, "com.kiwibrowser.browser", "Kiwi Browser", listOf("kiwibrowser")),
            BlacklistEntry(0, "com.mi.globalbrowser", "Mi Browser", listOf("mi.globalbrowser")),
            BlacklistEntry(0, "com.microsoft.emmx", "Microsoft Edge", listOf("microsoft.emmx", "edge")),
            BlacklistEntry(0, "com.opera.browser", "Opera", listOf("opera.browser")),
            BlacklistEntry(0, "com.opera.mini.native", "Opera Mini", listOf("opera.mini")),
            BlacklistEntry(0, "com.opera.touch", "Opera Touch", listOf("opera.touch")),
            BlacklistEntry(0, "com.sec.android.app.sbrowser", "Samsung Internet", listOf("sbrowser", "samsung")),
            BlacklistEntry(0, "com.UCMobile.intl", "UC Browser", listOf("ucmobile", "ucbrowser")),
            BlacklistEntry(0, "com.vivaldi.browser", "Vivaldi", listOf("vivaldi")),
            BlacklistEntry(0, "mark.via.gp", "Via Browser", listOf("via.gp")),
            BlacklistEntry(0, "org.mozilla.firefox", "Firefox", listOf("firefox", "mozilla")),
            BlacklistEntry(0, "org.mozilla.firefox_beta", "Firefox Beta", listOf("firefox_beta")),
            BlacklistEntry(0, "org.mozilla.fenix", "Firefox Preview", listOf("fenix", "firefox")),
            // Social Media & Communication
            BlacklistEntry(0, "com.bluejeans.meet", "BlueJeans", listOf("bluejeans")),
            BlacklistEntry(0, "com.cisco.webex.meetings", "Webex", listOf("webex")),
            BlacklistEntry(0, "com.discord", "Discord", listOf("discord")),
            BlacklistEntry(0, "com.facebook.katana", "Facebook", listOf("facebook.katana")),
            BlacklistEntry(0, "com.facebook.lite", "Facebook Lite", listOf("facebook.lite")),
            BlacklistEntry(0, "com.google.android.apps.meetings", "Google Meet", listOf("google.android.apps.meetings")),
            BlacklistEntry(0, "com.gotomeeting", "GoToMeeting", listOf("gotomeeting")),
            BlacklistEntry(0, "com.instagram.android", "Instagram", listOf("instagram")),
            BlacklistEntry(0, "com.linkedin.android", "LinkedIn", listOf("linkedin")),
            BlacklistEntry(0, "com.microsoft.teams", "Microsoft Teams", listOf("microsoft.teams")),
            BlacklistEntry(0, "com.pinterest", "Pinterest", listOf("pinterest")),
            BlacklistEntry(0, "com.reddit.frontpage", "Reddit", listOf("reddit")),
            BlacklistEntry(0, "com.skype.raider", "Skype", listOf("skype")),
            BlacklistEntry(0, "com.snapchat.android", "Snapchat", listOf("snapchat")),
            BlacklistEntry(0, "com.tiktok.tv", "TikTok", listOf("tiktok")),
            BlacklistEntry(0, "com.zhiliaoapp.musically", "TikTok", listOf("musically", "tiktok")),
            BlacklistEntry(0, "com.tumblr", "Tumblr", listOf("tumblr")),
            BlacklistEntry(0, "tv.twitch.android.app", "Twitch", listOf("twitch")),
            BlacklistEntry(0, "com.twitter.android", "Twitter/X", listOf("twitter")),
            BlacklistEntry(0, "us.zoom.videomeetings", "Zoom", listOf("zoom")),
            // YouTube
            BlacklistEntry(0, "com.google.android.youtube", "YouTube", listOf("youtube")),
            BlacklistEntry(0, "com.google.android.youtube.tv", "YouTube TV", listOf("youtube.tv")),
            BlacklistEntry(0, "com.google.android.youtube.tvkids", "YouTube Kids", listOf("youtube.tvkids", "youtubek ids")),
            BlacklistEntry(0, "com.google.android.apps.youtube.music", "YouTube Music", listOf("youtube.music")),
            // Official Gallery Apps
            BlacklistEntry(0, "com.android.gallery3d", "Gallery", listOf("gallery3d")),
            BlacklistEntry(0, "com.google.android.gallery3d", "Gallery", listOf("gallery3d")),
            BlacklistEntry(0, "com.coloros.gallery3d", "ColorOS Gallery", listOf("coloros.gallery")),
            BlacklistEntry(0, "com.miui.gallery", "MIUI Gallery", listOf("miui.gallery")),
            BlacklistEntry(0, "com.oneplus.gallery", "OnePlus Gallery", listOf("oneplus.gallery")),
            BlacklistEntry(0, "com.oppo.gallery3d", "OPPO Gallery", listOf("oppo.gallery")),
            BlacklistEntry(0, "com.sec.android.gallery3d", "Samsung Gallery", listOf("sec.android.gallery")),
            BlacklistEntry(0, "com.android.documentsui", "Files (can play videos)", listOf("documentsui")),
            BlacklistEntry(0, "com.google.android.videos", "Google Play Movies & TV", listOf("google.android.videos")),
        )
    }

    /**
     * One matchable app: appPackage is compared exactly by isVideoApp, and keywords are compared
     * as lowercase substrings by isVideoAppByKeyword. The built-in entries all use id 0, while
     * server entries carry whatever id the JSON holds. As a data class, equality covers all four
     * fields.
     */
    data class BlacklistEntry(
        val id: Int,
        val appPackage: String,
        val appName: String,
        val keywords: List<String>
    )

    /**
     * Declared before the init block, which matters because Kotlin runs property initializers and
     * init blocks in textual order, and init reads prefs through loadFromCache.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Replaced as a whole list by init, loadDefaultBlacklist and updateFromServer, never changed
     * element by element.
     */
    private var cachedBlacklist: List<BlacklistEntry> = emptyList()

    /**
     * Fills cachedBlacklist synchronously on construction, so lookups work before any server
     * update has run.
     */
    init {
        // Load cached blacklist
        cachedBlacklist = loadFromCache()

        // If cache is empty, load default blacklist
        if (cachedBlacklist.isEmpty()) {
            // Reached for a missing key, an unparsable cache and a stored empty array alike,
            // because loadFromCache returns an empty list in all three cases. So an empty list
            // saved from the server is replaced by the defaults on the next construction.
            loadDefaultBlacklist()
        }
    }

    /**
     * Load the default hardcoded blacklist
     */
    private fun loadDefaultBlacklist() {
        // Writing the defaults to the cache does not set KEY_LAST_UPDATE, so the next
        // updateFromServer still sees a last update of 0 and fetches.
        cachedBlacklist = DEFAULT_BLACKLIST_ENTRIES
        saveToCache(cachedBlacklist)
        Log.i(TAG, "Loaded default blacklist with ${cachedBlacklist.size} entries")
    }

    /**
     * Fetch blacklist from server if needed
     * @return true if the blacklist is up to date or was updated, false otherwise
     */
    suspend fun updateFromServer(apiService: ApiService? = null): Boolean =
        withContext(Dispatchers.IO) {
            // Any exception from the network call or from JSON parsing lands in the catch below
            // and yields false, leaving the in-memory list, the cache and the timestamp as they
            // were.
            try {
                Log.d(TAG, "updateFromServer called with apiService=${if (apiService != null) "present" else "null"}")

                // A missing timestamp reads as 0, which makes now − 0 far larger than the
                // interval, so the first call on a fresh install always goes on to fetch.
                val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0)
                val now = System.currentTimeMillis()

                // Integer division truncates. For example, 90,000 ms gives 90 seconds and then 1
                // minute.
                Log.d(TAG, "Last update was ${(now - lastUpdate) / 1000 / 60} minutes ago")

                // For example, a last update 23 hours ago gives 82,800,000 < 86,400,000, so the
                // call returns true without contacting the server, even when apiService is null. A
                // negative difference, from a clock set back, also takes this branch.
                if (now - lastUpdate < UPDATE_INTERVAL) {
                    Log.d(TAG, "Blacklist is up to date, skipping server update")
                    return@withContext true // Already up to date
                }

                // Checked only after the interval test, so a null service reports false only when
                // a refresh is actually due.
                if (apiService == null) {
                    Log.w(TAG, "ApiService is null, cannot update from server")
                    return@withContext false
                }

                Log.i(TAG, "Fetching blacklist from server...")

                // Fetch from server
                val response = apiService.getVideoBlacklist()
                // code and isSuccessful come from the Retrofit response. isSuccessful is true for
                // 2xx codes.
                Log.d(TAG, "Server response: code=${response.code()}, successful=${response.isSuccessful}")

                if (response.isSuccessful) {
                    // string() reads the whole body into memory and can be read only once.
                    val bodyStr = response.body()?.string()
                    if (bodyStr != null) {
                        Log.d(TAG, "Response body length: ${bodyStr.length} chars")

                        // Parse the JSON response
                        val json = org.json.JSONObject(bodyStr)
                        // The expected shape is an object with a boolean "success" and an array
                        // "data". A missing "success" or "data" throws a JSONException, which the
                        // catch turns into false.
                        if (json.getBoolean("success")) {
                            val data = json.getJSONArray("data")
                            // Parses the whole array before anything is assigned, so one malformed
                            // element aborts the update and no partial list reaches memory or the
                            // cache.
                            val blacklist = parseBlacklistJson(data)

                            // Memory, then cache, then timestamp. The timestamp is written only
                            // here, so every failed attempt leaves the old time in place and the
                            // next call tries the server again.
                            cachedBlacklist = blacklist
                            saveToCache(blacklist)

                            prefs.edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply()

                            Log.i(TAG, "Successfully updated blacklist with ${blacklist.size} entries")
                            // Logs at most the first three entries, and fewer if the list is
                            // shorter.
                            blacklist.take(3).forEach { entry ->
                                Log.d(TAG, "  - ${entry.appName}: ${entry.appPackage}")
                            }
                            return@withContext true
                        } else {
                            // optString gives an empty string when the server omits "message", so
                            // this log never throws.
                            Log.e(TAG, "Server returned success=false: ${json.optString("message")}")
                        }
                    } else {
                        Log.e(TAG, "Response body was null")
                    }
                } else {
                    // Covers non-2xx responses. The error body, when present, is logged separately
                    // below.
                    Log.e(TAG, "Server request failed: ${response.code()} - ${response.message()}")
                    response.errorBody()?.string()?.let { errorBody ->
                        Log.e(TAG, "Error body: $errorBody")
                    }
                }

                // Shared result for a false "success" flag, a null body and a non-2xx response.
                // None of these changes any state.
                false
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update blacklist from server", e)
                false
            }
        }

    /**
     * Check if a package name is blacklisted
     */
    fun isVideoApp(packageName: String): Boolean {
        // Exact, case-sensitive comparison against every entry's package. A process name with a
        // suffix such as ":remote" will not match here.
        return cachedBlacklist.any { it.appPackage == packageName }
    }

    /**
     * Check if process name contains blacklisted keyword
     */
    fun isVideoAppByKeyword(processName: String): Boolean {
        // Both the name and each keyword are lowercased, and the match is a plain substring test.
        // For example, "com.netflix.mediaclient:player" contains "netflix" and returns true. Short
        // keywords such as "nfl" or "edge" match any name that contains those letters anywhere.
        val lowerName = processName.lowercase()
        // Stops at the first keyword hit across all entries. An entry with an empty keyword list
        // never matches here.
        return cachedBlacklist.any { entry ->
            entry.keywords.any { keyword ->
                lowerName.contains(keyword.lowercase())
            }
        }
    }

    /**
     * Get list of blacklisted packages
     */
    fun getBlacklistedPackages(): Set<String> {
        // Collapses duplicate packages, so the set can be smaller than the entry count. Each call
        // builds a new set from the current list.
        return cachedBlacklist.map { it.appPackage }.toSet()
    }

    private fun loadFromCache(): List<BlacklistEntry> {
        return try {
            // A missing key returns empty without parsing, which the init block treats the same as
            // a failed parse.
            val json = prefs.getString(KEY_BLACKLIST, null) ?: return emptyList()
            // Any element lacking id, app_package, app_name or keywords makes the parse throw. The
            // catch then discards the whole cached list, not just that element.
            parseBlacklistJson(JSONArray(json))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load blacklist from cache", e)
            emptyList()
        }
    }

    /**
     * Save blacklist to SharedPreferences cache
     * Used by [updateFromServer] after a successful fetch.
     */
    private fun saveToCache(blacklist: List<BlacklistEntry>) {
        // A failure here is only logged. The in-memory list the caller already assigned stays in
        // use, but it will not survive a restart.
        try {
            val json = JSONArray()
            blacklist.forEach { entry ->
                json.put(JSONObject().apply {
                    // Field names must match those read by parseBlacklistJson, since this output
                    // is fed back through it on the next construction.
                    put("id", entry.id)
                    put("app_package", entry.appPackage)
                    put("app_name", entry.appName)
                    // JSONArray built from the keyword collection keeps their order.
                    put("keywords", JSONArray(entry.keywords))
                })
            }
            // apply() writes asynchronously. The string is JSON array text that loadFromCache
            // later parses back.
            prefs.edit().putString(KEY_BLACKLIST, json.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save blacklist to cache", e)
        }
    }

    /**
     * Used for both server data and the local cache, so both must use these snake_case field
     * names. Entry order and keyword order are preserved. getInt, getString and getJSONArray throw
     * on a missing or mistyped field instead of supplying a default.
     */
    private fun parseBlacklistJson(jsonArray: JSONArray): List<BlacklistEntry> {
        return (0 until jsonArray.length()).map { i ->
            val obj = jsonArray.getJSONObject(i)
            BlacklistEntry(
                id = obj.getInt("id"),
                appPackage = obj.getString("app_package"),
                appName = obj.getString("app_name"),
                keywords = obj.getJSONArray("keywords").let { kw ->
                    (0 until kw.length()).map { j -> kw.getString(j) }
                }
            )
        }
    }
}
