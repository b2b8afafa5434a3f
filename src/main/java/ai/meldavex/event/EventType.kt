/*
 * Event categories, stored by ordinal in Event JSON, so their order matters.
 */
package ai.meldavex.event

enum class EventType {
    APPLICATION,
    CUSTOM,
    CAMPAIGN,
    LOCATION,
    PRIVACY,
}
