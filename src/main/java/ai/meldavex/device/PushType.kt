/*
 * Push providers with numeric codes; this class assigns only FCM.
 */
package ai.meldavex.device

enum class PushType(val value: Int) {
   FCM(2),
   HMS(3),
}
