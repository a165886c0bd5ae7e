/*
 * Builds the beans that publish log records to Kafka. The constructor takes the topic from the
 * ilog.topic property and the phase from the active Spring profile, and gets tuning values from
 * KafkaProducerProperties. Those values become the producer settings in producerProps. The
 * settings feed a reactive template, and that template, the topic and the phase are handed to
 * IskraLogProducer.
 */
package world.iskra.common.data.config

import org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.LINGER_MS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.MAX_BLOCK_MS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.RETRIES_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.RETRY_BACKOFF_MS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate
import org.springframework.kafka.support.serializer.JsonSerializer
import reactor.kafka.sender.SenderOptions
import world.iskra.common.data.properties.KafkaProducerProperties
import world.iskra.common.data.service.IskraLogProducer

@Configuration
@EnableConfigurationProperties(KafkaProducerProperties::class)
class IskraDataCommonConfig(
    @Value("\${ilog.topic}") private val topic: String,
    @Value("\${spring.profiles.active}") private val phase: String,
    private val kafkaProducerProperties: KafkaProducerProperties,
) {

    @Bean
    fun iskraLogProducer(): IskraLogProducer =
        IskraLogProducer(topic, phase, reactiveKafkaProducerTemplate())

    /**
     * Record keys are written with the Kafka string serializer and map values as JSON through the
     * Spring JSON serializer.
     */
    @Bean
    fun reactiveKafkaProducerTemplate(): ReactiveKafkaProducerTemplate<String, Map<String, Any?>> {
        return ReactiveKafkaProducerTemplate(SenderOptions.create(producerProps()))
    }

    /**
     * The delivery timeout is derived rather than configured: it is (requestTimeoutMs + lingerMs)
     * times retries, with a floor of one retry, computed as a Long and capped at Int.MAX_VALUE.
     * For example, 30000 ms plus 5 ms with 3 retries gives 90015, and 0 retries gives 30005. The
     * floor keeps the timeout at least linger plus request timeout, a relation the Kafka producer
     * checks at startup.
     */
    private fun producerProps(): Map<String, Any?> = mapOf(
        BOOTSTRAP_SERVERS_CONFIG to kafkaProducerProperties.bootstrapServers,
        ACKS_CONFIG to kafkaProducerProperties.acks,
        RETRIES_CONFIG to kafkaProducerProperties.retries,
        RETRY_BACKOFF_MS_CONFIG to kafkaProducerProperties.retryBackoffMs,
        KEY_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
        VALUE_SERIALIZER_CLASS_CONFIG to JsonSerializer::class.java,
        REQUEST_TIMEOUT_MS_CONFIG to kafkaProducerProperties.requestTimeoutMs,
        LINGER_MS_CONFIG to kafkaProducerProperties.lingerMs,
        DELIVERY_TIMEOUT_MS_CONFIG to ((kafkaProducerProperties.requestTimeoutMs + kafkaProducerProperties.lingerMs).toLong() * maxOf(kafkaProducerProperties.retries, 1)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        MAX_BLOCK_MS_CONFIG to kafkaProducerProperties.maxBlockMs
    )
}
