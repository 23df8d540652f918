// Replacement for outside code: task parameters as JSON values by name.
package ai.grazie.utils.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.serializer

public class DataHolder(private val data: Map<String, JsonElement>) : Map<String, JsonElement> by data {
    public inline fun <reified T> getOrNull(key: String): T? =
        get(key)?.takeIf { it !is JsonNull }?.let { Json.decodeFromJsonElement(serializer<T>(), it) }

    public inline fun <reified T> getNonNull(key: String): T =
        requireNotNull(getOrNull<T>(key)) { "Missing parameter `$key`" }

    override fun toString(): String = data.toString()

    public companion object
}

public fun DataHolder.Companion.fromMap(map: Map<String, JsonElement>): DataHolder = DataHolder(map)
