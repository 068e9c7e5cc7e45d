/*
 * Converts a map of typed people properties to and from a JSON array in which each element is a
 * one-key object. For example, {age=30, name="x"} becomes [{"age":30},{"name":"x"}]. fromJson
 * picks the property type from the runtime type of each JSON value and from its key. Integer
 * numbers pass through putNumeric, so they always become LongParam.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.external.people.DTDGender
import org.json.JSONArray
import org.json.JSONObject

internal object PeopleJson {

    fun toJson(map: Map<String, PeopleParam>) = JSONArray().apply {
        map.forEach { param ->
            val key = param.key
            // The when lists every PeopleParam subclass, so each map entry adds exactly one array
            // element.
            when (val value = param.value) {
                is StringParam -> put(JSONObject().accumulate(key, value.value))
                is LongParam -> put(JSONObject().accumulate(key, value.value))
                is GenderParam -> put(JSONObject().accumulate(key, value.gender))
                is BooleanParam -> put(JSONObject().accumulate(key, value.value))
                is DoubleParam -> put(JSONObject().accumulate(key, value.value))
                is NullParam -> put(JSONObject().accumulate(key, JSONObject.NULL))
            }
        }
    }.toString()

    fun fromJson(json: String): Map<String, PeopleParam> {
        // Empty input or an empty array returns an empty map without parsing.
        if (json == "" || json == "[]") return mutableMapOf()
        val map = mutableMapOf<String, PeopleParam>()
        val array = JSONArray(json)
        for (i in 0 until array.length()) {
            // Every element must be an object, and any other element type makes this cast throw. A
            // key repeated across elements keeps its last value.
            val obj = array.get(i) as JSONObject
            obj.keys().forEach { key ->
                when {
                    // JSON null is checked first so it becomes NullParam instead of reaching the
                    // type switch.
                    obj.isNull(key) -> map[key] = NullParam()
                    else -> when (val value = obj.get(key)) {
                        is Double -> map[key] = DoubleParam(value)
                        is Long -> putNumeric(
                            key,
                            value,
                            map
                        )
                        is Int -> putNumeric(
                            key,
                            value,
                            map
                        )
                        is Boolean -> when (key) {
                            "cheater" -> when (value) {
                                false -> map[key] = BooleanParam(false)
                                true -> map[key] = BooleanParam(true)
                            }

                            else -> map[key] = BooleanParam(value)
                        }

                        is String -> when (key) {
                            "gender" -> {
                                // Only the exact names Unknown, Male or Female are kept; any other
                                // "gender" string adds no entry at all.
                                if (value == DTDGender.Unknown.name) map[key] = GenderParam(DTDGender.Unknown)
                                if (value == DTDGender.Male.name) map[key] = GenderParam(DTDGender.Male)
                                if (value == DTDGender.Female.name) map[key] = GenderParam(DTDGender.Female)
                            }

                            else -> map[key] = StringParam(value)
                        }
                    }
                }
            }
        }
        return map
    }

    /**
     * Int and Long inputs are both widened to LongParam, and a value that is not a Number throws.
     */
    fun putNumeric(key: String, value: Any, map: MutableMap<String, PeopleParam>) {
        when (key) {
            "age" -> {
                if (value is Number) {
                    map[key] = LongParam(value.toLong())
                } else throw Exception("not a number")
            }
            else -> when (value) {
                is Number -> map[key] = LongParam(value.toLong())
                else -> throw Exception("not a number")
            }
        }
    }
}
