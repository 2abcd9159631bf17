/*
 * Sets Firebase user properties named by the event's lowercase key; both setters send the value in
 * its string form.
 */
package analytics

import com.google.firebase.analytics.FirebaseAnalytics

/** Sets analytics user properties. */
class EventTracker(private val analytics: FirebaseAnalytics) {
    fun setIntProperty(event: AnalyticsEvent, value: Int) =
        analytics.setUserProperty(event.key, value.toString())

    fun setBooleanProperty(event: AnalyticsEvent, value: Boolean) =
        analytics.setUserProperty(event.key, value.toString())
}
