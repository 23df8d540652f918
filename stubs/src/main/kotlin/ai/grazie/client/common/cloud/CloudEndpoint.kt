// Replacement for outside code: a cloud API route with the serializers of its request and response.
package ai.grazie.client.common.cloud

import kotlinx.serialization.KSerializer

open class CloudEndpoint<Req, Resp>(val path: String, val request: KSerializer<Req>, val response: KSerializer<Resp>)
