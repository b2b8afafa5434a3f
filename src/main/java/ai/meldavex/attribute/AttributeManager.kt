package ai.meldavex.attribute

import ai.meldavex.campaign.LocalTriggerManager
import ai.meldavex.device.DeviceInfoManager
import ai.meldavex.network.RequestManager
import ai.meldavex.util.BlacklistManager
import ai.meldavex.util.LocalStorage
import ai.meldavex.util.Logger
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * An attribute is a key:value pair that is categorized by type.
 */
open class AttributeManager(
    // By default the delay to send the attributes is 10 seconds.
    private val timeWindow: Long = 10 * 1000,
    private val sharedPreferences: SharedPreferences? = null,
    var requestManager: RequestManager? = null,
    var blacklistManager: BlacklistManager? = null,
    var deviceInfoManager: DeviceInfoManager? = null,
    var localTriggerManager: LocalTriggerManager? = null,
    var logger: Logger? = null,
    // The `context` is only required for IO operations on the buffer file.
    private val context: Context? = null,
) {
    private val cache = mutableMapOf<String, Attribute>()
    private val handler: Handler
    private val keyRegex = Regex("[a-z0-9_]*")
    private var isSendAttributesScheduled = false

    init {
        val handlerThread = HandlerThread("GrowAttributeThread")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }

    /**
     * delete the given [attributesToDelete] attributes from the attributes buffer file.
     */
    private fun deleteAttributesFromBuffer(attributesToDelete: List<Attribute>): Boolean {
        return try {
            // Remove attributes that should be deleted and persist into the buffer file again.
            val attributes = loadAttributesFromBuffer()
            // Removal relies on Attribute equality and removes one matching entry per item. The
            // file is reloaded first, so attributes buffered after the send started are kept.
            for (attribute in attributesToDelete) {
                attributes.remove(attribute)
            }
            // MODE_PRIVATE truncates the file, so the whole list is rewritten on every change.
            val bufferFile =
                    context?.openFileOutput(BUFFER_FILENAME, Context.MODE_PRIVATE)
                            ?: run {
                                logger?.e("Failed to delete attributes from buffer file")
                                return false
                            }
            bufferFile.bufferedWriter().use {
                val attributesJsonObj = LocalStorage.encodeToJSONObject(attributes)
                it.write(attributesJsonObj.toString())
            }
            true
        } catch (e: IOException) {
            logger?.e("Failed to delete attributes from buffer file", e)
            false
        } catch (e: JSONException) {
            logger?.e("Failed to delete attributes from buffer file", e)
            false
        }
    }

    /**
     * Current logic to delete unwanted attributes:
     * - either delete all attributes (in case all the attributes are blacklisted)
     * - or only delete blacklisted attributes.
     */
    private fun deleteUnwantedAttributes(attributes: MutableList<Attribute>) {
        val blacklistManager = this.blacklistManager ?: return

        // When everything is blacklisted, every buffered attribute is dropped. Emptying the list
        // makes sendAttributes stop scheduling.
        if (blacklistManager.areAllAttributesBlacklisted()) {
            deleteAttributesFromBuffer(attributes)
            attributes.clear()
            return
        }

        val attributesKeyBlacklist = blacklistManager.getBlacklistedAttributes()
        val attributesToDelete = mutableListOf<Attribute>()
        attributes.removeAll { attribute ->
            if (attributesKeyBlacklist.contains(attribute.key)) {
                attributesToDelete.add(attribute)
                return@removeAll true
            }
            return@removeAll false
        }
        deleteAttributesFromBuffer(attributesToDelete)
    }

    /**
     * load attributes from the attributes buffer file.
     */
    private fun loadAttributesFromBuffer(): MutableList<Attribute> {
        return try {
            val bufferFile =
                    context?.openFileInput(BUFFER_FILENAME) ?: run {
                        logger?.e("Failed to read attributes from buffer file")
                        return mutableListOf()
                    }

            val jsonString = bufferFile.bufferedReader().use { it.readText() }
            val attributes =
                    JSONObject(jsonString)
                            .let { LocalStorage.decodeFromJSONObject(it, Attribute::class.java) }
            // Entries are returned in Attribute's natural order.
            attributes.sort()
            attributes
        } catch (fileNotFoundException: FileNotFoundException) {
            mutableListOf()
        } catch (e: JSONException) {
            logger?.e("Failed to read attributes from buffer file", e)
            mutableListOf()
        }
    }

    /**
     * persist the given [attribute] into a local storage for later access.
     */
    private fun persistAttribute(attribute: Attribute) {
        val keyWithPrefix = KEY_ATTRIBUTE_PREFIX + attribute.uniqueKey

        // If the attribute that is saved is different from the previous value saved for that same
        // key, then the local trigger manager is notified of the change.
        val previousSavedValue: String? =
                if (sharedPreferences?.contains(keyWithPrefix) == true) {
                    sharedPreferences.getString(keyWithPrefix, null)
                } else {
                    null
                }
        // A missing key reads as null. Saving a null value for a key never stored therefore does
        // not notify, while saving the first non-null value does.
        if (previousSavedValue != attribute.value) {
            localTriggerManager?.onAttributeChanged(attribute)
        }

        // A null value removes the stored key instead of storing null.
        if (attribute.value != null) {
            sharedPreferences?.edit()?.putString(keyWithPrefix, attribute.value)?.apply()
        } else {
            sharedPreferences?.edit()?.remove(keyWithPrefix)?.apply()
        }
    }

    /**
     * persist the given [attribute] into the buffer file.
     */
    private fun persistAttributeIntoBuffer(attribute: Attribute): Boolean {
        try {
            // Add the new attribute and persist into the buffer file again.
            val attributes = loadAttributesFromBuffer()
            attributes.add(attribute)
            val bufferFile =
                    context?.openFileOutput(BUFFER_FILENAME, Context.MODE_PRIVATE)
                            ?: run {
                                logger?.e(FAILED_TO_WRITE_ATTRIBUTES_TO_BUFFER)
                                return false
                            }
            bufferFile.bufferedWriter().use {
                val attributesJsonObj = LocalStorage.encodeToJSONObject(attributes)
                it.write(attributesJsonObj.toString())
            }
            return true
        } catch (e: IOException) {
            logger?.e(FAILED_TO_WRITE_ATTRIBUTES_TO_BUFFER, e)
        } catch (e: JSONException) {
            logger?.e(FAILED_TO_WRITE_ATTRIBUTES_TO_BUFFER, e)
        }
        return false
    }

    /**
     * post a delayed message on the internal handler to send the attributes.
     */
    private fun postSendAttributesDelayed(): Boolean {
        val handlerPosted = handler.postDelayed({ sendAttributes() }, timeWindow)
        if (!handlerPosted) {
            logger?.e("Failed to schedule attributes sending")
        }
        return handlerPosted
    }

    /**
     * save a given [attribute] by adding it to the internal cache before persisting it to a local
     * storage for later access and eventually writes it into the buffer file.
     *
     * Do not use this method and use [saveAttributeAsync] instead.
     */
    private fun saveAttribute(attribute: Attribute) {
        logger?.i("Saving attribute: ${attribute.toJSON()}")

        // Do not save the same attribute type/value to the cache.
        val previousSavedAttribute = cache[attribute.uniqueKey]
        if (previousSavedAttribute != null
        ) {
            if (previousSavedAttribute.type == attribute.type &&
                            previousSavedAttribute.userId == attribute.userId &&
                            previousSavedAttribute.value == attribute.value
            ) {
                return
            }
        }

        cache[attribute.uniqueKey] = attribute

        // The buffer is written before SharedPreferences. The buffer feeds sending, while
        // SharedPreferences only feeds local change detection.
        persistAttributeIntoBuffer(attribute)

        persistAttribute(attribute)
    }

    /**
     * schedule the sending of attributes to the server.
     */
    private fun scheduleSendAttributes() {
        // Ensures at most one pending send cycle at a time, however many attributes are saved
        // within the window.
        if (isSendAttributesScheduled) {
            return
        }

        // The flag is set only when the post succeeded, so a failed post lets the next call try
        // again.
        if (postSendAttributesDelayed()) {
            isSendAttributesScheduled = true
        }
    }

    /**
     * send the attributes from the buffer to the API.
     */
    private fun sendAttributes() {
        val attributes = loadAttributesFromBuffer()
        deleteUnwantedAttributes(attributes)

        // If there is no more attributes to send then stop scheduling until it is requested again.
        if (attributes.isEmpty()) {
            isSendAttributesScheduled = false
            return
        }

        // The callback is re-posted onto the handler so that isSendAttributesScheduled and the
        // buffer file are only touched on the handler thread. On error the flag is reset, so the
        // next save or scheduleSendAttributesAsync starts a new cycle. On success the flag stays
        // true and another send is queued. The loop ends only when the buffer is found empty.
        requestManager?.sendAttributesAsync(attributes) { sent, error ->
            handler.post {
                if (error != null) {
                    isSendAttributesScheduled = false
                    logger?.e("Unable to send attributes to server: $error")
                    return@post
                }

                // Remove attributes that where sent from the buffer file.
                if (!sent.isNullOrEmpty()) {
                    deleteAttributesFromBuffer(sent)
                }
                postSendAttributesDelayed()
            }
        }
    }

    /**
     * check if the current attribute [attributeKey] is allowed to be saved.
     * also validates the attribute value is within GrowSDK's limit.
     */
    private fun shouldNotSaveAttribute(attributeKey: String, attributeValue: String?): Boolean {
        if (attributeKey.isEmpty()) {
            logger?.e("Attribute is ignored because key is empty")
            return true
        }

        // A 64-character key is accepted and a 65-character key is rejected. Length is counted in
        // UTF-16 chars.
        if (attributeKey.length > MAX_KEY_SIZE) {
            logger?.e("Attribute with key \"$attributeKey\" is ignored because key exceeds the max size allowed")
            return true
        }

        // The regex also matches an empty string, which is why the empty check comes first.
        if (!keyRegex.matches(attributeKey)) {
            logger?.e("Attribute with key \"$attributeKey\" is ignored because key contains characters other than letters, numbers or underscores")
            return true
        }

        // A null value is allowed and passes this check. A 1025-character value is rejected.
        if (attributeValue != null && attributeValue.length > MAX_VALUE_SIZE) {
            logger?.e("Attribute with key \"$attributeKey\" is ignored because value exceeds the max size allowed")
            return true
        }

        // A null deviceInfoManager does not block on analytics, but it does block below, because
        // its userId then reads as null.
        if (deviceInfoManager?.analyticsEnabled == false) {
            logger?.i("Attribute with key \"$attributeKey\" is ignored because analytics are disabled")
            return true
        }

        if (blacklistManager?.areAllAttributesBlacklisted() == true) {
            logger?.i("Attribute with key \"$attributeKey\" is ignored because all attributes are blacklisted")
            return true
        }

        if (blacklistManager?.isAttributeBlacklisted(attributeKey) == true) {
            logger?.i("Attribute key \"$attributeKey\" is ignored because it is blacklisted")
            return true
        }

        if (deviceInfoManager?.userId == null) {
            logger?.i("Attribute with key \"${attributeKey}\" is ignored because there is no userId currently set")
            return true
        }

        return false
    }

    companion object {
        const val KEY_ATTRIBUTE_PREFIX = "grow.attribute."

        const val MAX_KEY_SIZE = 64
        const val MAX_VALUE_SIZE = 1024
        const val BUFFER_FILENAME = "attributes_buffer.grow"

        const val FAILED_TO_WRITE_ATTRIBUTES_TO_BUFFER = "Failed to write attributes to buffer file"

        /**
         * Z formats the zone as a numeric offset such as +0100. Locale.US keeps the digits ASCII.
         */
        internal val DATE_FORMAT: SimpleDateFormat =
                SimpleDateFormat(LocalStorage.DATE_FORMAT, Locale.US)
    }

    /**
     * Save the given [key], [value] and [type] into the internal cache (async).
     */
    open fun saveAttributeAsync(key: String, value: String?, type: AttributeType, date: Date = Date()) {
        // Locale.ROOT keeps lowercasing independent of the device locale. Mixed-case keys are
        // folded before validation, so "Plan_A" is stored as "plan_a".
        val lowerCaseKey = key.lowercase(Locale.ROOT)
        if (shouldNotSaveAttribute(lowerCaseKey, value)) {
            return
        }
        // userId is read on the caller thread at call time, so a later userId change does not
        // alter an attribute already queued.
        val userId = deviceInfoManager?.userId ?: return

        handler.post {
            val attribute = Attribute(lowerCaseKey, value, type, userId, date)
            saveAttribute(attribute)
            scheduleSendAttributes()
        }
    }

    /**
     * Schedule the sending of attributes to the API (async).
     */
    fun scheduleSendAttributesAsync() {
        handler.post { scheduleSendAttributes() }
    }

    /**
     * Shutdown the attributes manager by quitting its internal handler thread, this manager is
     * no longer capable of processing attributes after shutdown.
     */
    fun shutdown() {
        // Posted at the front of the queue so it runs before any pending saves or sends. Those are
        // then dropped by removeCallbacksAndMessages, and once the looper quits, later posts
        // return false and do nothing.
        handler.postAtFrontOfQueue {
            blacklistManager = null
            deviceInfoManager = null
            localTriggerManager = null
            logger = null
            requestManager = null

            handler.removeCallbacksAndMessages(null)
            handler.looper.quit()
        }
    }
}
