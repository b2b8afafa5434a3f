/*
 * Keeps a JSON cache file of campaigns in app-private storage, and tracks in three
 * SharedPreferences string sets whether each message ID was shown, is pending or failed.
 * refreshCampaignsFromServer asks the request manager for campaigns and overwrites the cache with
 * the result. The query methods re-read and decode that file on every call, then filter it by
 * those sets and the current time. With no context the cache reads as empty; with no preferences
 * nothing counts as marked and marking does nothing.
 */
package ai.meldavex.campaign

import ai.meldavex.network.RequestManager
import ai.meldavex.util.Logger
import android.content.Context
import android.content.SharedPreferences
import java.io.FileNotFoundException
import java.util.Date
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Manages campaign state, including if an IAM/Notification has been shown or not
 *
 */
open class CampaignManager(
    var logger: Logger? = null,
    private val context: Context? = null,
    var requestManager: RequestManager? = null,
    private val sharedPreferences: SharedPreferences? = null
) {
    companion object {
        const val CACHE_FILENAME = "inapp_cache.grow"
        private const val FAILED_TO_WRITE_CAMPAIGNS_TO_CACHE = "Failed to write campaigns to cache file"
        private const val KEY_SHOWN_MESSAGE_IDS = "shownMessageIds"
        private const val KEY_PENDING_MESSAGE_IDS = "pendingMessageIds"
        private const val KEY_ERROR_MESSAGE_IDS = "errorMessageIds"
        private const val ERROR_UNABLE_TO_RETRIEVE_CAMPAIGNS = "Unable to retrieve ongoing campaigns from server"
    }


    @Synchronized
    fun clearCache() {
        // Later reads find no file and return empty results until the next successful refresh
        // writes one.
        context?.deleteFile(CACHE_FILENAME)
    }

    @Synchronized
    fun shutdown() {
        // Once both are null, refreshCampaignsFromServer makes no request and never calls its
        // callback.
        logger = null;
        requestManager = null;
    }


    /**
     * Return a list of campaigns from the cache that have a trigger and are not yet marked as shown
     * @return List of campaigns that have a trigger and are not yet marked as shown
     */
    @Synchronized
    open fun getLocalTriggerMessages(): List<Campaign> {
        // One instant serves every comparison, and before and after are strict, so a campaign
        // starting or ending exactly now is excluded; the newest start date comes first.
        val now = Date()
        return loadCampaignsFromCache()
            .filter { !isMarkedAsShown(it.id) && it.startDate.before(now) && it.endDate.after(now) && it.hasTrigger }
            .sortedByDescending { it.startDate }
    }

    /**
     * Returns the cached campaign with the given ID, or null if there is none
     * @param messageId ID of the campaign to look up
     */
    @Synchronized
    open fun getMessage(messageId: String): Campaign? {
        // If several cached campaigns share the ID, the first in file order is returned.
        return loadCampaignsFromCache().find { it.id == messageId }
    }


    @Synchronized
    open fun getPendingInAppMessages(): List<Campaign> {
        // Untriggered in-app campaigns qualify whenever active, triggered ones only after
        // markAsPending; such a campaign drops out again after markAsShown. The oldest start date
        // comes first, the reverse of getLocalTriggerMessages.
        val now = Date()
        return loadCampaignsFromCache().filter {
            it.type == CampaignType.INAPP
                    && !isMarkedAsShown(it.id)
                    && it.startDate.before(now)
                    && it.endDate.after(now)
                    && (!it.hasTrigger || isMarkedAsPending(it.id))
        }.sortedBy { it.startDate }
    }

    /**
     * Returns if the campaign is marked as error
     */
    @Synchronized
    open fun isMarkedAsError(messageId: String): Boolean {
        // Missing preferences or a missing key fall back to an empty set, so the answer is false.
        val markedIds = sharedPreferences?.getStringSet(KEY_ERROR_MESSAGE_IDS, setOf<String>()) ?: emptySet<String>()
        val result = markedIds.contains(messageId)
        logger?.d("isMarkedAsError($messageId) => $result")
        return result
    }

    /**
     * Returns is the campaign is marked as pending and is waiting to be shown
     */
    @Synchronized
    open fun isMarkedAsPending(messageId: String): Boolean {
        val markedIds =
            sharedPreferences?.getStringSet(KEY_PENDING_MESSAGE_IDS, setOf<String>()) ?: emptySet<String>()
        val result = markedIds.contains(messageId)
        logger?.d("isMarkedAsPending($messageId) => $result")
        return result
    }

    @Synchronized
    open fun isMarkedAsShown(messageId: String): Boolean {
        val markedIds = sharedPreferences?.getStringSet(KEY_SHOWN_MESSAGE_IDS, setOf<String>()) ?: emptySet<String>()
        val result = markedIds.contains(messageId)
        logger?.d("isMarkedAsShown($messageId) => $result")
        return result
    }

    @Synchronized
    open fun markAsError(messageId: String) {
        logger?.d("markAsError($messageId)")
        sharedPreferences?.let {
            // The set from getStringSet must not be modified in place, so a copy gets the ID;
            // adding an ID already present changes nothing.
            val markedIds = sharedPreferences.getStringSet(KEY_ERROR_MESSAGE_IDS, setOf<String>())?.toMutableSet()
            markedIds?.add(messageId)
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // isMarkedAs checks see the change immediately.
            sharedPreferences.edit()?.putStringSet(KEY_ERROR_MESSAGE_IDS, markedIds)?.apply()
        }
    }

    @Synchronized
    open fun markAsPending(messageId: String) {
        logger?.d("markAsPending($messageId)")
        sharedPreferences?.let {
            val markedIds =
                sharedPreferences.getStringSet(KEY_PENDING_MESSAGE_IDS, setOf<String>())?.toMutableSet()
            markedIds?.add(messageId)
            sharedPreferences.edit()?.putStringSet(KEY_PENDING_MESSAGE_IDS, markedIds)?.apply()
        }
    }

    @Synchronized
    open fun markAsShown(messageId: String) {
        logger?.d("markAsShown($messageId)")
        sharedPreferences?.let {
            val markedShownIds = sharedPreferences.getStringSet(KEY_SHOWN_MESSAGE_IDS, setOf<String>())?.toMutableSet()
            markedShownIds?.add(messageId)
            // Both sets go into one edit, so the ID leaves pending and joins shown together.
            val markedPendingIds =
                sharedPreferences.getStringSet(KEY_PENDING_MESSAGE_IDS, setOf<String>())?.toMutableSet()
            markedPendingIds?.remove(messageId)
            sharedPreferences.edit()
                ?.putStringSet(KEY_SHOWN_MESSAGE_IDS, markedShownIds)
                ?.putStringSet(KEY_PENDING_MESSAGE_IDS, markedPendingIds)
                ?.apply()
        }
    }

    @Synchronized
    open fun unmarkAsPending(messageId: String) {
        logger?.d("unmarkAsPending($messageId)")
        sharedPreferences?.let {
            val markedPendingIds =
                sharedPreferences.getStringSet(KEY_PENDING_MESSAGE_IDS, setOf<String>())?.toMutableSet()
            markedPendingIds?.remove(messageId)
            sharedPreferences.edit()?.putStringSet(KEY_PENDING_MESSAGE_IDS, markedPendingIds)?.apply()
        }
    }

    @Synchronized
    private fun loadCampaignsFromCache(): List<Campaign> {
        try {
            // A null context yields a null reader, which use passes to the empty-list branch.
            return context?.openFileInput(CACHE_FILENAME)?.bufferedReader().use {
                if (it == null) {
                    logger?.e("Failed to read campaigns from cache file")
                    emptyList()
                } else {
                    // The whole file is decoded on each call; malformed content lands in the
                    // generic catch and yields an empty list.
                    Json.decodeFromString<List<Campaign>>(it.readText())
                }
            }
        } catch (_: FileNotFoundException) {
            // A missing file, before any refresh or after clearCache, is expected and not logged.
            return emptyList()
        } catch (e: Exception) {
            logger?.e("Failed to read campaigns from cache file", e)
            return emptyList()
        }
    }

    @Synchronized
    private fun persistCampaignsToCache(campaigns: List<Campaign>): Boolean {
        val outputStream = context?.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE)
        if (outputStream == null) {
            logger?.e(FAILED_TO_WRITE_CAMPAIGNS_TO_CACHE)
            return false
        }
        try {
            // openFileOutput without append mode truncates, so the new list replaces the old cache
            // entirely; use closes the writer.
            outputStream.bufferedWriter().use { it.write(Json.encodeToString(campaigns)) }
            return true
        } catch (e: Exception) {
            logger?.e("${FAILED_TO_WRITE_CAMPAIGNS_TO_CACHE}, $e")
            return false
        }
    }

    fun refreshCampaignsFromServer(callback: (error: String?) -> Unit) {
        requestManager?.getCampaigns { campaigns: List<Campaign>?, error: String? ->
            val errorMessage = when {
                // A reported error wins even when campaigns also arrive, and nothing is cached.
                // Example: (list, "timeout") reports the retrieval message plus timeout, and
                // (null, null) reports the bare retrieval message.
                error != null -> "$ERROR_UNABLE_TO_RETRIEVE_CAMPAIGNS, $error"
                campaigns != null -> {
                    if (persistCampaignsToCache(campaigns)) null else FAILED_TO_WRITE_CAMPAIGNS_TO_CACHE
                }

                else -> ERROR_UNABLE_TO_RETRIEVE_CAMPAIGNS
            }
            callback(errorMessage)
        }
    }

}
