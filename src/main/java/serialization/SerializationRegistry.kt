package serialization

/** Parses serialized parameters of the type named by [serializationIdentifier]. */
interface ParametersParser {
    /**
     * This identifier and the class a parser is filed under make up its SerializationKey.
     */
    val serializationIdentifier: String
}

/** Parses serialized keys of the type named by [serializationIdentifier]. */
interface KeyParser {
    /**
     * Two parsers with the same identifier under the same class collide; the registry builder
     * keeps the first one and logs the second.
     */
    val serializationIdentifier: String
}

/** The serialized form of parameters. */
interface SerializedParameters

/** Files a parser or serializer by the class it works on and the identifier it reads. */
data class SerializationKey(val type: Class<*>, val identifier: String)

/** The serializers and parsers of parameters and keys, each by its [SerializationKey]. */
class SerializationRegistry(
    val parametersSerializers: Map<SerializationKey, Any>,
    val parametersParsers: Map<SerializationKey, ParametersParser>,
    val keySerializers: Map<SerializationKey, Any>,
    val keyParsers: Map<SerializationKey, KeyParser>
)
