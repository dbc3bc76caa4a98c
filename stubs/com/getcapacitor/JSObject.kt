// Stand-in for Capacitor's JSObject: Capacitor is the host framework and is not served as a
// buildable package. Only the members this library calls are here.
package com.getcapacitor

import org.json.JSONObject

/** A [JSONObject] whose `put` returns the JSObject itself, so a chain of puts stays a JSObject. */
class JSObject : JSONObject() {
    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}
