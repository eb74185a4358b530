/*
 * Resolves a map of display names to server URLs by trying a remote JSON endpoint first, then a
 * file cache written on each successful fetch, then a fixed built-in map. getDnsConfigMap drives
 * this chain: fetchFromApi reads the endpoint held in shared preferences, cacheConfig stores any
 * non-empty result with a timestamp, and loadCachedConfig and isCacheExpired decide whether that
 * stored copy is still usable. setApiUrl, forceRefresh and clearCache change the endpoint, the
 * freshness of the cache, or remove it.
 */
package com.bririro.app.config

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Manages DNS server configuration with support for:
 * - Remote API fetching (from PHP endpoint)
 * - Local caching
 * - Default hardcoded servers
 */
@Singleton
class DnsConfigManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    
    /**
     * Unknown response fields are ignored, so the endpoint can send extra keys without breaking
     * decoding.
     */
    private val json = Json { 
        ignoreUnknownKeys = true
        isLenient = true
    }
    
    /**
     * On-disk shape of the cache, where timestamp is the write time in epoch milliseconds used for
     * expiry.
     */
    @Serializable
    private data class CachedConfig(
        val config: Map<String, String>,
        val timestamp: Long
    )
    
    /**
     * data has no default, so a response without it fails to decode and the fetch yields null.
     */
    @Serializable
    data class DnsConfigResponse(
        val success: Boolean,
        val data: Map<String, String>,
        val lastUpdated: String? = null
    )
    
    companion object {
        private const val TAG = "DnsConfigManager"
        private const val CACHE_FILE_NAME = "dns_config_cache.json"
        /**
         * 5 * 60 * 1000 = 300,000 ms.
         */
        private const val CACHE_EXPIRY_MS = 5 * 60 * 1000L // 5 minutes
        private const val DEFAULT_API_URL = "https://dns-config.example/dns.php"
        
        // Fallback DNS servers
        private val FALLBACK_DNS_MAP = mapOf(
            "DNS Alpha 1" to "http://server-one.example:80",
            "DNS Alpha 2" to "http://line.server-two.example:80",
            "DNS Dream 1" to "http://vpn.server-three.example",
            "DNS Dream 2" to "http://line.server-three.example"
        )
    }
    
    private val cacheFile: File
        get() = File(context.cacheDir, CACHE_FILE_NAME)
    
    /**
     * Read on every access, so a URL saved by setApiUrl is used by the next fetch.
     */
    private val apiUrl: String
        get() = context.getSharedPreferences("dns_config", Context.MODE_PRIVATE)
            .getString("api_url", DEFAULT_API_URL) ?: DEFAULT_API_URL
    
    /**
     * Get DNS configuration with the following priority:
     * 1. Fetch from remote API
     * 2. Return cached config if not expired
     * 3. Return fallback configuration
     */
    suspend fun getDnsConfigMap(): Map<String, String> = withContext(Dispatchers.IO) {
        // Try to fetch from API
        val apiConfig = try {
            fetchFromApi()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch from API: ${e.message}")
            null
        }
        
        // An empty map from the endpoint counts as a failure and is neither cached nor returned.
        if (apiConfig != null && apiConfig.isNotEmpty()) {
            // Cache the fetched config
            cacheConfig(apiConfig)
            Log.d(TAG, "Using API DNS configuration with ${apiConfig.size} servers")
            return@withContext apiConfig
        }
        
        // Try to load from cache if API failed
        val cachedConfig = try {
            loadCachedConfig()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load cache: ${e.message}")
            null
        }
        
        // The cache is consulted only after the fetch fails, and an expired entry is skipped
        // entirely in favour of the built-in map.
        if (cachedConfig != null && !isCacheExpired(cachedConfig.timestamp)) {
            Log.d(TAG, "Using cached DNS configuration with ${cachedConfig.config.size} servers")
            return@withContext cachedConfig.config
        }
        
        // Fallback to hardcoded DNS servers
        Log.d(TAG, "Using fallback DNS configuration")
        return@withContext FALLBACK_DNS_MAP
    }
    
    /**
     * Set custom API URL
     */
    fun setApiUrl(url: String) {
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so the apiUrl getter sees the new value immediately.
        context.getSharedPreferences("dns_config", Context.MODE_PRIVATE)
            .edit()
            .putString("api_url", url)
            .apply()
    }
    
    /**
     * Fetch DNS configuration from remote PHP endpoint
     */
    private suspend fun fetchFromApi(): Map<String, String>? = withContext(Dispatchers.IO) {
        try {
            // Reading the preference once keeps the logged URL and the connected URL the same.
            val apiUrl = apiUrl
            Log.d(TAG, "Fetching DNS config from: $apiUrl")
            
            val url = URL(apiUrl)
            val connection = url.openConnection()
            // Connect and read are each limited to 5 seconds, so a stalled endpoint delays the
            // whole chain by at most about 10 seconds before the cache is tried.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Accept", "application/json")
            
            val response = connection.getInputStream().bufferedReader().use { it.readText() }
            
            val result = json.decodeFromString<DnsConfigResponse>(response)
            
            // A well-formed response with success=false falls through to the null return below.
            if (result.success) {
                Log.d(TAG, "Successfully fetched DNS config from API: ${result.data}")
                return@withContext result.data
            } else {
                Log.w(TAG, "API returned success=false")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching from API", e)
        }
        return@withContext null
    }
    
    /**
     * Save fetched configuration to cache
     */
    private fun cacheConfig(config: Map<String, String>) {
        try {
            val cached = CachedConfig(
                config = config,
                timestamp = System.currentTimeMillis()
            )
            val jsonString = json.encodeToString(
                CachedConfig.serializer(),
                cached
            )
            // Overwrites any earlier cache, resetting its age to zero.
            cacheFile.writeText(jsonString)
            Log.d(TAG, "DNS config cached successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error caching config", e)
        }
    }
    
    /**
     * Load cached configuration
     */
    private fun loadCachedConfig(): CachedConfig? {
        return try {
            // A missing file (never written, cleared, or removed from cacheDir by the system)
            // yields null rather than an error.
            if (cacheFile.exists()) {
                val jsonString = cacheFile.readText()
                json.decodeFromString(CachedConfig.serializer(), jsonString)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Error loading cached config", e)
            null
        }
    }
    
    /**
     * Check if cache has expired
     */
    private fun isCacheExpired(timestamp: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        // Expiry is strict: a cache written at 1,000,000 ms is still valid at 1,300,000 (age
        // exactly 300,000) and expired from 1,300,001 on.
        return (currentTime - timestamp) > CACHE_EXPIRY_MS
    }
    
    /**
     * Force refresh configuration from API
     */
    suspend fun forceRefresh(): Map<String, String>? = withContext(Dispatchers.IO) {
        try {
            // Unlike getDnsConfigMap, a failed fetch here returns null without reading the cache
            // or the built-in map.
            val config = fetchFromApi()
            if (config != null && config.isNotEmpty()) {
                cacheConfig(config)
                Log.d(TAG, "Force refresh successful, fetched ${config.size} DNS servers")
                config
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Force refresh failed", e)
            null
        }
    }
    
    /**
     * Clear cached config
     */
    fun clearCache() {
        try {
            // After deletion, getDnsConfigMap falls straight from a failed fetch to the built-in
            // map.
            if (cacheFile.exists()) {
                cacheFile.delete()
                Log.d(TAG, "Cache cleared")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing cache", e)
        }
    }
}
