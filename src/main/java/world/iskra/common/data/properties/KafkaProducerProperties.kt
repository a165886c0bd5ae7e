/*
 * Binds settings under the "kafka.producer" prefix into an immutable set of Kafka producer
 * options.
 */
package world.iskra.common.data.properties

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding

/**
 * No parameter has a default or is nullable, so every value must be configured for binding to
 * succeed.
 */
@ConstructorBinding
@ConfigurationProperties("kafka.producer")
data class KafkaProducerProperties(
    val bootstrapServers: String,
    val acks: String,
    val retries: Int,
    val retryBackoffMs: Int,
    val requestTimeoutMs: Int,
    val lingerMs: Int,
    val maxBlockMs: Int,
)
