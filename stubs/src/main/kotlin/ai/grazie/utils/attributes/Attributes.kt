// Replacement for outside code: immutable keyed values (model parameters and the like).
package ai.grazie.utils.attributes

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = Attributes.Serializer::class)
class Attributes private constructor(val values: Map<String, Value>) {
    sealed class Key(val fqdn: String) {
        class Double(fqdn: String) : Key(fqdn)
        class Long(fqdn: String) : Key(fqdn)
        class Text(fqdn: String) : Key(fqdn)
        class Json(fqdn: String) : Key(fqdn)

        override fun equals(other: Any?): Boolean = other is Key && other::class == this::class && other.fqdn == fqdn
        override fun hashCode(): Int = fqdn.hashCode()
        override fun toString(): String = fqdn
    }

    @Serializable
    sealed class Value {
        @Serializable @SerialName("double") data class Double(val value: kotlin.Double) : Value()
        @Serializable @SerialName("long") data class Long(val value: kotlin.Long) : Value()
        @Serializable @SerialName("text") data class Text(val value: String) : Value()
        /** JSON text. */
        @Serializable @SerialName("json") data class Json(val value: String) : Value()
    }

    operator fun get(key: Key): Value? = values[key.fqdn]

    fun put(key: Key, value: Value): Attributes = Attributes(values + (key.fqdn to value))
    fun put(key: Key.Double, value: kotlin.Double): Attributes = put(key, Value.Double(value))
    fun put(key: Key.Long, value: kotlin.Long): Attributes = put(key, Value.Long(value))

    override fun equals(other: Any?): Boolean = other is Attributes && other.values == values
    override fun hashCode(): Int = values.hashCode()
    override fun toString(): String = values.toString()

    class Builder {
        internal val values = LinkedHashMap<String, Value>()
        fun optDouble(fqdn: String, value: kotlin.Double?) { if (value != null) values[fqdn] = Value.Double(value) }
        fun optLong(fqdn: String, value: kotlin.Long?) { if (value != null) values[fqdn] = Value.Long(value) }
        fun optText(fqdn: String, value: String?) { if (value != null) values[fqdn] = Value.Text(value) }
    }

    companion object {
        val empty: Attributes = Attributes(emptyMap())
        fun build(block: Builder.() -> Unit): Attributes = Attributes(Builder().apply(block).values.toMap())
    }

    internal object Serializer : KSerializer<Attributes> {
        private val map = MapSerializer(String.serializer(), Value.serializer())
        override val descriptor = map.descriptor
        override fun serialize(encoder: Encoder, value: Attributes) = map.serialize(encoder, value.values)
        override fun deserialize(decoder: Decoder): Attributes = Attributes(map.deserialize(decoder))
    }
}
