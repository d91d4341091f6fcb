// Stand-in for DataStore's Preferences (androidx.datastore.preferences.core), backed by a map.
package unnamed

class v55(private val values: Map<String, Any?>) {
    /** Preferences.get(key). */
    fun c(key: Any): Any? = values[key]
}
