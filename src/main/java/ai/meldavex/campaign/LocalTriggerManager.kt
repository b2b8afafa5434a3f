/*
 * Tracks per-campaign trigger progress. Each logged event, attribute change or device-info change
 * is matched against every campaign's trigger conditions and cancel conditions, and the
 * per-condition hit counts are persisted in SharedPreferences under a key prefix plus the campaign
 * id. When all conditions are reached and the frequency window allows it, the campaign is marked
 * triggered by storing a timestamp. It is then displayed at once, or through an AlarmManager alarm
 * that later comes back via onDelayExpired or rescheduleAlarms. Apart from the crash path in
 * onEventLogged, all work runs as blocks posted to one HandlerThread. Inputs that arrive before
 * update has run are queued and replayed once it finishes.
 */
package ai.meldavex.campaign

import ai.meldavex.Receiver
import ai.meldavex.attribute.Attribute
import ai.meldavex.event.CampaignEventManager
import ai.meldavex.event.Event
import ai.meldavex.event.EventManager
import ai.meldavex.event.EventType
import ai.meldavex.inapp.InAppController
import ai.meldavex.push.PushManager
import ai.meldavex.util.Logger
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.util.Date
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Evaluates local campaign triggers against logged events, attributes and device info,
 * and persists the trigger state.
 */
open class LocalTriggerManager(
    private val sharedPreferences: SharedPreferences? = null,
    private val context: Context? = null,
    var logger: Logger? = null,
    var eventManager: CampaignEventManager? = null,
    var campaignManager: CampaignManager? = null,
    var inAppController: InAppController? = null,
    var pushManager: PushManager? = null,
    var alarmManager: AlarmManager? = null
) {
    /**
     * Holds the trigger, the campaign type and one running count per condition, indexed in the
     * same order as trigger.conditions. cancelConditionCounts is filled only when the trigger
     * declares cancel conditions. Evaluation mutates these lists in place and then writes them
     * back to preferences.
     */
    data class TriggerState(val trigger: Trigger, val campaignType: CampaignType, val conditionCounts: MutableList<Int>, var cancelConditionCounts: MutableList<Int>? = null)
    /**
     * Device-info kinds that can be queued before the first update; logDeviceInfosOnHold maps each
     * one back to the callback that produced it.
     */
    enum class DeviceInfoType {
        NOTIFICATION_ENABLED, NOTIFICATION_DISABLED, ANALYTICS_ENABLED, ANALYTICS_DISABLED, USER_LOGGED_IN
    }

    /**
     * Set when a crash event is seen; after that, triggered and cancelled campaign events are
     * saved through the event manager instead of being sent.
     */
    private var isCrashed = false
    /**
     * While false, inputs are parked in the hold lists instead of being evaluated. update stores
     * its fromServer argument here, so update(false) keeps later inputs on hold.
     */
    private var isRefreshedFromServer = false
    private val triggerStates = mutableMapOf<String, TriggerState>() // [campaignId: state]
    private val eventsOnHold = mutableListOf<Event>()
    private val attributesOnHold = mutableListOf<Attribute>()
    private val deviceInfosOnHold = mutableListOf<DeviceInfoType>()
    /**
     * Posted blocks run one at a time on this looper, so callbacks never interleave their changes
     * to the maps and lists.
     */
    private val handler = Handler(HandlerThread("GrowLocalTriggerThread").also { it.start() }.looper)

    companion object {
        const val NAME_ANALYTICS_DISABLED = "AnalyticsDisabled"
        const val NAME_ANALYTICS_ENABLED = "AnalyticsEnabled"
        const val NAME_APP_VERSION = "AppVersion"
        const val NAME_NOTIFICATIONS_DISABLED = "PushAuthorizationDenied"
        const val NAME_NOTIFICATIONS_ENABLED = "PushAuthorizationGranted"
        const val NAME_USER_LOGGED_IN = "UserLoggedIn"

        // Each prefix is joined directly to the campaign id, e.g. "triggerCount" + "abc" gives the
        // key "triggerCountabc".
        private const val KEY_TRIGGERED_ON = "triggeredOn"
        private const val KEY_TRIGGER_COUNT = "triggerCount"
        private const val KEY_TRIGGER_FREQUENCY_COUNT = "triggerFrequencyCount"
        private const val KEY_FIRST_DISPLAYED_ON = "firstDisplayedOn"
        private const val KEY_CONDITIONS_COUNT = "conditionsCounts"
        private const val KEY_CANCEL_CONDITIONS_COUNT = "cancelConditionsCounts"
    }

    /**
     * Runs when a delay alarm fires. The message is displayed only if the campaign still has state
     * and is still marked triggered; a cancel during the delay clears that mark, so the alarm only
     * reports an error. pendingResult is finished on every path so the broadcast can complete.
     */
    fun onDelayExpired(messageId: String, pendingResult: BroadcastReceiver.PendingResult? = null) {
        handler.post {
            val messageType = triggerStates[messageId]?.campaignType
            if (messageType == null) {
                eventManager?.sendCampaignError(messageId, "Campaign was not found in LocalTriggerManager")
                pendingResult?.finish()
                return@post
            }

            if (!isTriggered(messageId)) {
                eventManager?.sendCampaignError(messageId, "Campaign is not triggered")
                pendingResult?.finish()
                return@post
            }

            displayMessage(messageId, messageType)
            pendingResult?.finish()
        }
    }

    /**
     * Re-arms the display for every campaign that is still marked triggered, using the stored
     * trigger time so the original deadline is kept.
     */
    fun rescheduleAlarms(pendingResult: BroadcastReceiver.PendingResult? = null) {
        handler.post {
            logger?.d("Rescheduling triggered campaign alarms")
            val now = Date()
            triggerStates.forEach {
                val triggeredOn = getTriggeredOn(it.key)
                if (triggeredOn != null) {
                    val messageType = it.value.campaignType
                    // The remaining delay is in seconds: triggered at 1000 s with delay 300 at now
                    // 1200 s gives 100. At now 1400 s it gives -100, and a trigger without a delay
                    // gives null; both make scheduleDisplayMessage display immediately.
                    val delay = it.value.trigger.delay?.let { delay -> (triggeredOn.time / 1000) + delay - (now.time / 1000) }?.toInt()
                    scheduleDisplayMessage(it.key, messageType, delay)
                } else {
                    logger?.d("Campaign ${it.key} is not triggered")
                }
            }
            pendingResult?.finish()
        }
    }

    fun shutdown() {
        // Put at the front of the queue so teardown runs before pending work. It drops the
        // collaborators, discards queued blocks and quits the looper, so blocks posted afterwards
        // do not run.
        handler.postAtFrontOfQueue {
            logger = null
            campaignManager = null
            eventManager = null
            inAppController = null
            pushManager = null

            handler.removeCallbacksAndMessages(null)
            handler.looper.quit()
        }
    }

    /**
     * Called when a campaign message has been displayed.
     */
    open fun onMessageDisplayed(messageId: String) {
        // Ids without state are ignored. The order is: clear the triggered mark, count the
        // display, remove the campaign if its limit is now reached, and then take it off the
        // pending list.
        handler.post {
            triggerStates[messageId] ?: return@post

            unsetTriggered(messageId)
            incrementTriggerCounts(messageId)
            removeTriggerIfNeeded(messageId)
            campaignManager?.unmarkAsPending(messageId)
        }
    }

    @Suppress("UNUSED")
    open fun onMessageNotDisplayed(messageId: String) {
        handler.post {
            // Only the triggered mark is cleared for notifications; in-app campaigns are also
            // handed back to the campaign manager as pending.
            val state = triggerStates[messageId] ?: return@post

            val messageType = state.campaignType
            unsetTriggered(messageId)
            when (messageType) {
                CampaignType.INAPP -> {
                    campaignManager?.markAsPending(messageId)
                }

                CampaignType.NOTIFICATION -> return@post
            }
        }
    }

    fun update(fromServer: Boolean = true) {
        handler.post {
            logger?.d("update(fromServer:$fromServer)")

            // Nothing is rebuilt, and held inputs stay queued, when there is no campaign manager
            // or it returns null.
            val campaigns = campaignManager?.getLocalTriggerMessages() ?: return@post

            // Drops state for campaigns that are no longer present so that evaluation only visits
            // current ones. Their preference keys are left in place.
            clearTriggerStates(campaigns)

            campaigns.forEach { message ->
                val trigger = message.trigger ?: return@forEach
                val messageType = message.type
                // Stored counts carry progress across restarts. A campaign with nothing stored
                // starts at zero for each condition, e.g. three conditions give [0, 0, 0].
                val conditionCounts = getConditionsCounts(message.id) ?: MutableList(trigger.conditions.size) { 0 }

                val state = TriggerState(trigger, messageType, conditionCounts)
                @Suppress("SENSELESS_COMPARISON")
                if (trigger.cancelConditions != null) {
                    // Cancel counts exist only when cancel conditions do; evaluateCancelCondition
                    // skips campaigns without them.
                    state.cancelConditionCounts = getCancelConditionsCounts(message.id) ?: MutableList(trigger.cancelConditions!!.size) { 0 }
                }

                triggerStates[message.id] = state
                // App-version conditions are pre-satisfied on every update, before any event
                // arrives.
                incrementAllAppVersionConditions(message.id, state)
            }

            // Set before the held inputs are replayed. The replays re-post through the public
            // callbacks, so they run after this block and see the new value.
            isRefreshedFromServer = fromServer

            logEventsOnHold()
            logAttributesOnHold()
            logDeviceInfosOnHold()
        }
    }

    /**
     * Called when analytics get enabled or disabled.
     */
    open fun onAnalyticsEnabledChanged(isEnabled: Boolean) {
        handler.post {
            if (putDeviceInfoOnHoldIfNeeded(if (isEnabled) DeviceInfoType.ANALYTICS_ENABLED else DeviceInfoType.ANALYTICS_DISABLED)) {
                return@post
            }

            val eventName = if (isEnabled) NAME_ANALYTICS_ENABLED else NAME_ANALYTICS_DISABLED
            // Device-info changes are matched as DEVICE_INFO conditions under the fixed names from
            // the companion object.
            evaluateCondition(eventName, ConditionType.DEVICE_INFO)
            evaluateCancelCondition(eventName, ConditionType.DEVICE_INFO)
        }
    }

    /**
     * Called every time in-app attribute is set.
     */
    open fun onAttributeChanged(attribute: Attribute) {
        handler.post {
            if (putAttributeOnHoldIfNeeded(attribute)) {
                return@post
            }

            // The attribute key serves as the condition name, and its raw value is passed on for
            // comparison.
            evaluateCondition(attribute.key, ConditionType.ATTRIBUTE_CHANGE, rawValue = attribute.rawValue)
            evaluateCancelCondition(attribute.key, ConditionType.ATTRIBUTE_CHANGE, rawValue = attribute.rawValue)
        }
    }

    /**
     * Called every time an event has been logged.
     */
    open fun onEventLogged(event: Event) {
        // A crash event is evaluated immediately, bypassing the handler and putEventOnHoldIfNeeded
        if (handleOnEventCrashedLoggedIfNeeded(event)) {
            return
        }

        // Every event other than a crash is evaluated on the handler thread.
        handler.post {
            if (putEventOnHoldIfNeeded(event)) {
                return@post
            }

            val type = when (event.type) {
                EventType.APPLICATION -> ConditionType.APPLICATION_EVENT
                EventType.CAMPAIGN -> ConditionType.CAMPAIGN_EVENT
                EventType.CUSTOM -> ConditionType.CUSTOM_EVENT
                EventType.PRIVACY -> ConditionType.PRIVACY_EVENT
                EventType.LOCATION -> ConditionType.LOCATION_EVENT
            }
            // An event with parameters is evaluated once per parameter. A condition that
            // shouldIncrementCount accepts for two parameters is therefore counted twice for a
            // single event.
            if (event.parameters.size > 0) {
                for (parameter in event.parameters) {
                    evaluateCondition(event.name, type, parameter.key, parameter.value)
                    evaluateCancelCondition(event.name, type, parameter.key, parameter.value)
                }
            } else {
                // Without parameters, fieldName and rawValue stay null.
                evaluateCondition(event.name, type)
                evaluateCancelCondition(event.name, type)
            }
        }
    }

    open fun onNotificationsEnabledChanged(isEnabled: Boolean) {
        handler.post {
            if (putDeviceInfoOnHoldIfNeeded(if (isEnabled) DeviceInfoType.NOTIFICATION_ENABLED else DeviceInfoType.NOTIFICATION_DISABLED)) {
                return@post
            }

            val eventName = if (isEnabled) NAME_NOTIFICATIONS_ENABLED else NAME_NOTIFICATIONS_DISABLED
            evaluateCondition(eventName, ConditionType.DEVICE_INFO)
            evaluateCancelCondition(eventName, ConditionType.DEVICE_INFO)
        }
    }

    /**
     * Called when a user has logged in.
     */
    open fun onUserLoggedIn() {
        handler.post {
            if (putDeviceInfoOnHoldIfNeeded(DeviceInfoType.USER_LOGGED_IN)) {
                return@post
            }

            evaluateCondition(NAME_USER_LOGGED_IN, ConditionType.DEVICE_INFO)
            evaluateCancelCondition(NAME_USER_LOGGED_IN, ConditionType.DEVICE_INFO)
        }
    }

    private fun cancelScheduledMessage(messageId: String) {
        // Rebuilds the pending intent through the same Receiver helper that scheduleDisplayMessage
        // uses for this id, so that AlarmManager can cancel the matching alarm.
        alarmManager?.cancel(Receiver.createDisplayMessagePendingIntent(context, messageId))
    }

    // Removes triggerStates that aren't linked to current set of campaigns
    private fun clearTriggerStates(messages: List<Campaign>) {
        // With states {a, b, c} and campaigns {b, c, d}, only a is removed; d gets its state later
        // in update. Collecting the ids first keeps the map from changing while its keys are
        // iterated.
        val orphanedIds = triggerStates.keys.filter { campaignId ->
            messages.none { campaignId == it.id }
        }
        orphanedIds.forEach { triggerStates.remove(it) }
    }

    private fun displayMessage(messageId: String, messageType: CampaignType) {
        logger?.d("displayMessage($messageId, ${messageType.name})")
        // In-app messages are forced through the controller and notifications go through the push
        // manager. Nothing happens if the matching collaborator is null.
        when (messageType) {
            CampaignType.INAPP -> {
                inAppController?.forceDisplayMessage(messageId)
            }

            CampaignType.NOTIFICATION -> pushManager?.displayLocalTriggerNotification(messageId)
        }
    }

    private fun evaluateCancelCondition(
        name: String,
        type: ConditionType,
        fieldName: String? = null,
        rawValue: Any? = null
    ) {
        triggerStates.entries.forEach { (campaignId, state) ->
            val conditions = state.trigger.cancelConditions
            // Cancel conditions are counted only while a campaign is triggered, that is, between
            // triggering and display or cancellation.
            if (conditions == null || !isTriggered(campaignId)) {
                return@forEach
            }

            val counts = state.cancelConditionCounts ?: return@forEach

            // Starts true and is ANDed with each condition. One unreached or throwing condition
            // blocks the outcome for this round, but the counts of the other conditions are still
            // updated.
            var allMatched = true

            conditions.forEachIndexed { index, condition ->
                try {
                    var currentCount = counts[index]
                    if (condition.shouldIncrementCount(name, type, fieldName, rawValue)) {
                        currentCount++
                        counts[index] = currentCount
                    }
                    allMatched = allMatched && condition.isReached(currentCount)
                } catch (ex: Exception) {
                    logger?.e(
                        "Unable to evaluate ($name, $type, $fieldName, $rawValue) on cancel condition $condition",
                        ex
                    )
                    allMatched = false
                }
            }

            // Counts are reset and persisted only after a successful cancel.
            if (allMatched) {
                processMessageCancelled(campaignId)
                counts.fill(0)
                setCancelConditionsCounts(campaignId, counts)
            }
        }
    }

    private fun evaluateCondition(
        name: String,
        type: ConditionType,
        fieldName: String? = null,
        rawValue: Any? = null
    ) {
        // Every campaign's conditions are checked on each input, whether or not the campaign is
        // already triggered.
        triggerStates.entries.forEach { (campaignId, state) ->
            val messageType = state.campaignType

            var allMatched = true

            state.trigger.conditions.forEachIndexed { index, condition ->
                try {
                    var currentCount = state.conditionCounts[index]
                    if (condition.shouldIncrementCount(name, type, fieldName, rawValue)) {
                        currentCount++
                        state.conditionCounts[index] = currentCount
                    }
                    allMatched = allMatched && condition.isReached(currentCount)
                } catch (ex: Exception) {
                    logger?.e("Unable to evaluate ($name, $type, $fieldName, $rawValue) on condition $condition", ex)
                    allMatched = false
                }
            }

            // Triggering needs every condition reached and the frequency check to pass. Counts
            // reset only on triggering, e.g. [2, 1] becomes [0, 0]. If the frequency check blocks,
            // the counts stay as they are and later inputs check again.
            if (allMatched && shouldDisplayMessage(campaignId)) {
                processMessageTriggered(campaignId, messageType, state.trigger.delay)
                state.conditionCounts.fill(0)
            }

            // Written after each evaluation, even when no count changed.
            setConditionsCounts(campaignId, state.conditionCounts)
        }
    }

    private fun getCancelConditionsCounts(messageId: String): MutableList<Int>? {
        // Stored as a JSON array string such as "[1,0,2]". A missing key or missing preferences
        // gives null, and callers then fall back to zeros.
        return sharedPreferences?.getString("$KEY_CANCEL_CONDITIONS_COUNT$messageId", null)?.let { Json.decodeFromString(it) }
    }

    private fun getConditionsCounts(messageId: String): MutableList<Int>? {
        return sharedPreferences?.getString("$KEY_CONDITIONS_COUNT$messageId", null)?.let { Json.decodeFromString(it) }
    }

    private fun getFirstDisplayedOn(messageId: String): Date? {
        val key = "$KEY_FIRST_DISPLAYED_ON$messageId"
        // contains() separates a missing key from a stored value; the stored value is in epoch
        // milliseconds.
        return if (sharedPreferences?.contains(key) == true) Date(sharedPreferences.getLong(key, 0)) else null
    }

    private fun getTriggerCount(messageId: String): Int {
        return sharedPreferences?.getInt("$KEY_TRIGGER_COUNT$messageId", 0) ?: 0
    }

    private fun getTriggerFrequencyCount(messageId: String): Int {
        return sharedPreferences?.getInt("$KEY_TRIGGER_FREQUENCY_COUNT$messageId", 0) ?: 0
    }

    private fun getTriggeredOn(messageId: String): Date? {
        // The timestamp is read only when the key exists, so the default of 0 is not returned for
        // stored campaigns.
        if (!isTriggered(messageId)) {
            return null
        }

        return sharedPreferences?.let { Date(it.getLong("$KEY_TRIGGERED_ON$messageId", 0)) }
    }

    private fun handleOnEventCrashedLoggedIfNeeded(event: Event): Boolean {
        // Only APPLICATION-type crash events take this path. They are evaluated on the caller's
        // thread even before update has run, and isCrashed is set first so any resulting trigger
        // or cancel is saved rather than sent.
        if (event.name == EventManager.EVENT_NAME_CRASHED && event.type == EventType.APPLICATION) {
            isCrashed = true
            evaluateCondition(event.name, ConditionType.APPLICATION_EVENT)
            evaluateCancelCondition(event.name, ConditionType.APPLICATION_EVENT)
            return true
        }

        return false
    }

    /**
     * Conditions matching the current app version are set to a count of 1.
     */
    private fun incrementAllAppVersionConditions(messageId: String, triggerState: TriggerState) {
        // Without a context, no count is set or persisted here.
        val appContext = context ?: return

        triggerState.trigger.conditions.forEachIndexed { i, condition ->
            if (condition.isAppVersionMatches(appContext)) {
                // The count is set rather than incremented, so repeated updates keep it at 1. It
                // returns to 1 after a trigger has reset it to 0.
                triggerState.conditionCounts[i] = 1
            }
        }
        setConditionsCounts(messageId, triggerState.conditionCounts)

        triggerState.cancelConditionCounts?.let { counts ->
            triggerState.trigger.cancelConditions?.forEachIndexed { index, condition ->
                if (condition.isAppVersionMatches(appContext)) {
                    counts[index] = 1
                }
            }
            setCancelConditionsCounts(messageId, counts)
        }
    }

    private fun incrementTriggerCounts(messageId: String) {
        // The trigger count is the lifetime total checked against the limit. The frequency count
        // covers the current window and is reset by shouldDisplayMessage. The first-display time
        // is recorded only when no window is open.
        setTriggerCount(messageId, getTriggerCount(messageId) + 1)
        setTriggerFrequencyCount(messageId, getTriggerFrequencyCount(messageId) + 1)

        if (getFirstDisplayedOn(messageId) == null) {
            setFirstDisplayedOn(messageId, Date())
        }
    }

    private fun isTriggered(messageId: String): Boolean {
        // "Triggered" means that the triggeredOn key is present; without preferences, nothing is
        // ever triggered.
        return sharedPreferences?.contains("$KEY_TRIGGERED_ON$messageId") ?: false
    }

    // If in-app attribute was tracked when campaigns were not refreshed from server yet,
    // it should still be checked against incoming conditions.
    private fun logAttributesOnHold() {
        // Each held attribute re-enters onAttributeChanged, which posts a new block, so the
        // replays run in their original order after the current block. Clearing the list right
        // away is fine because the posted blocks keep their own references.
        attributesOnHold.forEach {
            onAttributeChanged(it)
        }
        attributesOnHold.clear()
    }

    private fun logDeviceInfosOnHold() {
        // Replays run in arrival order through the public callbacks, which post again, as with
        // attributes.
        deviceInfosOnHold.forEach {
            when (it) {
                DeviceInfoType.NOTIFICATION_ENABLED -> onNotificationsEnabledChanged(true)
                DeviceInfoType.NOTIFICATION_DISABLED -> onNotificationsEnabledChanged(false)
                DeviceInfoType.USER_LOGGED_IN -> onUserLoggedIn()
                DeviceInfoType.ANALYTICS_ENABLED -> onAnalyticsEnabledChanged(true)
                DeviceInfoType.ANALYTICS_DISABLED -> onAnalyticsEnabledChanged(false)
            }
        }
        deviceInfosOnHold.clear()
    }

    /**
     * If event was tracked when campaigns were not refreshed from server yet,
     * it should still be checked against incoming conditions.
     */
    private fun logEventsOnHold() {
        // Crash events never land here, because they return before anything is posted.
        eventsOnHold.forEach {
            onEventLogged(it)
        }
        eventsOnHold.clear()
    }

    private fun processMessageCancelled(messageId: String) {
        // Clearing the mark also means that a delay alarm firing later reports an error instead of
        // displaying the message.
        unsetTriggered(messageId)
        cancelScheduledMessage(messageId)
        if (isCrashed) {
            eventManager?.saveCampaignCancelled(messageId)
        } else {
            eventManager?.sendCampaignCancelled(messageId)
        }
    }

    private fun processMessageTriggered(messageId: String, messageType: CampaignType, delay: Int?) {
        // The mark is set before scheduling, so a zero-delay display and a later alarm both find
        // the campaign triggered.
        setTriggered(messageId)
        scheduleDisplayMessage(messageId, messageType, delay)
        if (isCrashed) {
            eventManager?.saveCampaignTriggered(messageId)
        } else {
            eventManager?.sendCampaignTriggered(messageId)
        }
    }

    private fun putAttributeOnHoldIfNeeded(attribute: Attribute): Boolean {
        if (isRefreshedFromServer) {
            return false
        } else {
            attributesOnHold.add(attribute)
            // true tells the caller that the input was queued and must not be evaluated now.
            return true
        }
    }

    private fun putDeviceInfoOnHoldIfNeeded(deviceInfo: DeviceInfoType): Boolean {
        if (isRefreshedFromServer) {
            return false
        } else {
            deviceInfosOnHold.add(deviceInfo)
            return true
        }
    }

    private fun putEventOnHoldIfNeeded(event: Event): Boolean {
        if (isRefreshedFromServer) {
            return false
        } else {
            eventsOnHold.add(event)
            return true
        }
    }

    private fun removeTriggerIfNeeded(messageId: String) {
        val state = triggerStates[messageId] ?: return

        // A trigger without a limit is never removed here.
        val maxCount = state.trigger.limit ?: return

        // With a limit of 3, the third display makes the count 3 >= 3. The campaign is then marked
        // shown, its state is dropped and every per-campaign key is removed.
        if (getTriggerCount(messageId) >= maxCount) {
            campaignManager?.markAsShown(messageId)
            triggerStates.remove(messageId)
            sharedPreferences?.edit()
                ?.remove("$KEY_TRIGGER_COUNT$messageId")
                ?.remove("$KEY_TRIGGER_FREQUENCY_COUNT$messageId")
                ?.remove("$KEY_TRIGGERED_ON$messageId")
                ?.remove("$KEY_FIRST_DISPLAYED_ON$messageId")
                ?.remove("$KEY_CONDITIONS_COUNT$messageId")
                ?.remove("$KEY_CANCEL_CONDITIONS_COUNT$messageId")
                ?.apply()
        }
    }

    private fun scheduleDisplayMessage(messageId: String, messageType: CampaignType, delay: Int?) {
        logger?.d("scheduleDisplayMessage($messageId, $messageType, $delay)")
        // A null or non-positive delay displays now. A delay of 90 sets an alarm at the current
        // time plus 90,000 ms.
        if ((delay ?: 0) > 0) {
            alarmManager?.apply {
                val pendingIntent = Receiver.createDisplayMessagePendingIntent(context, messageId)
                val triggerAtMillis = Date().time + delay!! * 1000L
                // From Android 12 on, exact alarms need canScheduleExactAlarms(); otherwise an
                // inexact idle-tolerant alarm is used and a warning is logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (canScheduleExactAlarms()) {
                        setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                    } else {
                        setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                        logger?.w("Using an inexact alarm to schedule message $messageId")
                    }
                } else {
                    setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                }
            }
        } else {
            displayMessage(messageId, messageType)
        }
    }

    private fun setCancelConditionsCounts(messageId: String, conditionsCounts: List<Int>) {
        sharedPreferences?.edit()?.putString("$KEY_CANCEL_CONDITIONS_COUNT$messageId", Json.encodeToString(conditionsCounts))?.apply()
    }

    private fun setConditionsCounts(messageId: String, conditionsCounts: List<Int>) {
        sharedPreferences?.edit()?.putString("$KEY_CONDITIONS_COUNT$messageId", Json.encodeToString(conditionsCounts))?.apply()
    }

    private fun setFirstDisplayedOn(messageId: String, firstDisplayedOn: Date?) {
        // Passing null removes the key, which getFirstDisplayedOn then reports as null.
        if (firstDisplayedOn != null) {
            sharedPreferences?.edit()?.putLong("$KEY_FIRST_DISPLAYED_ON$messageId", firstDisplayedOn.time)
        } else {
            sharedPreferences?.edit()?.remove("$KEY_FIRST_DISPLAYED_ON$messageId")
        }?.apply()
    }

    private fun setTriggerCount(messageId: String, count: Int) {
        sharedPreferences?.edit()?.putInt("$KEY_TRIGGER_COUNT$messageId", count)?.apply()
    }

    private fun setTriggerFrequencyCount(messageId: String, count: Int) {
        sharedPreferences?.edit()?.putInt("$KEY_TRIGGER_FREQUENCY_COUNT$messageId", count)?.apply()
    }

    private fun setTriggered(messageId: String) {
        // Stores the current epoch milliseconds; rescheduleAlarms uses this value to compute the
        // remaining delay.
        sharedPreferences?.edit()?.putLong("$KEY_TRIGGERED_ON$messageId", Date().time)?.apply()
    }

    private fun shouldDisplayMessage(messageId: String): Boolean {
        // Unknown ids are never displayed, and a trigger without a frequency is always allowed.
        val state = triggerStates[messageId] ?: return false

        val freq = state.trigger.frequency ?: return true

        val firstDisplayedOn = getFirstDisplayedOn(messageId)
        if (firstDisplayedOn != null) {
            // The window starts at the first display and lasts freq.period seconds, e.g. a period
            // of 3600 ends 3,600,000 ms later. After it ends, the counter and start time are
            // cleared and display is allowed. Within the window, display is allowed only while the
            // count is below the limit, so a limit of 2 blocks the third display.
            val periodExpiresOn = Date(firstDisplayedOn.time + freq.period * 1000L)
            if (periodExpiresOn.before(Date())) {
                setTriggerFrequencyCount(messageId, 0)
                setFirstDisplayedOn(messageId, null)
            } else if (getTriggerFrequencyCount(messageId) >= freq.limit) {
                return false
            }
        }

        return true
    }

    private fun unsetTriggered(messageId: String) {
        // Removing the key is what makes isTriggered return false.
        sharedPreferences?.edit()?.remove("$KEY_TRIGGERED_ON$messageId")?.apply()
    }
}
