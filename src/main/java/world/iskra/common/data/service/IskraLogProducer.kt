/*
 * Publishes structured log records to a Kafka topic without making callers wait for the broker.
 * Each send builds an IskraLog or takes a raw map and launches a coroutine on the IO dispatcher
 * that sends it and awaits the result. Send failures are wrapped and rethrown inside that
 * coroutine, so they only reach the shared exception handler's log. The scope, job and handler
 * live in the companion object, so all instances share them, and destroy waits for every pending
 * send from any instance.
 */
package world.iskra.common.data.service

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.time.Instant
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactor.awaitSingle
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging
import org.springframework.beans.factory.DisposableBean
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate
import world.iskra.common.data.model.IskraLog
import world.iskra.common.data.model.IskraLogType
import world.iskra.common.data.model.IskraPlatform

class IskraLogProducer(
    private val topic: String,
    private val phase: String,
    private val kafkaTemplate: ReactiveKafkaProducerTemplate<String, Map<String, Any?>>,
) : DisposableBean {

    companion object {
        private val logger = KotlinLogging.logger {}
        private val mapper = ObjectMapper().registerKotlinModule().registerModule(JavaTimeModule())
        /**
         * A SupervisorJob keeps one failed send from cancelling the scope or the other sends in
         * flight.
         */
        private val job: CompletableJob = SupervisorJob()

        /**
         * Receives the RuntimeException rethrown by either sendLog, since launch has no caller to
         * return it to.
         */
        private val handler = CoroutineExceptionHandler { _, exception ->
            logger.error(exception) { "[Retry Exhausted] Failed to send iLog." }
        }

        private val coroutineScope = CoroutineScope(Dispatchers.IO + job)
    }

    suspend fun sendLog(key: String, iskraType: IskraLogType, platform: IskraPlatform, event: Any) {
        val log = IskraLog(
            iskraPhase = phase,
            iskraPid = key,
            iskraPlatformCode = platform,
            iskraCreatedTime = Instant.now().toEpochMilli(),
            iskraType = iskraType,
            iskraLogDes = event,
        )

        // launch returns at once, so sendLog finishes before Kafka acknowledges the record.
        coroutineScope.launch(handler) {
            val sendResult = try {
                kafkaTemplate.send(topic, mapper.convertValue(log, object: TypeReference<Map<String, Any>>() {})).awaitSingle().also {
                    logger.debug { "Successfully sent ilog to kafka. topic=$topic, log=$log" }
                }
            } catch (e: Exception) {
                // The message carries the log as JSON so the handler's error entry shows what was
                // lost.
                throw RuntimeException("Error while sending ilog: ${mapper.writeValueAsString(log)}", e)
            }
            logger.info { "Successfully sent ilog to kafka. result: $sendResult" }
        }
    }

    suspend fun sendLog(rawLog: Map<String, Any>) {
        coroutineScope.launch(handler) {
            val sendResult = try {
                kafkaTemplate.send(topic, rawLog).awaitSingle()
            } catch (e: Exception) {
                throw RuntimeException("Error while sending ilog: ${mapper.writeValueAsString(rawLog)}", e)
            }
            logger.info { "Successfully sent ilog to kafka. result: $sendResult" }
        }
    }

    fun sendLogAsyncForJava(pid: String, type: IskraLogType, platform: IskraPlatform, data: Any) {
        // Bridges to Reactor for Java callers; subscribe only triggers the launch and does not
        // wait for the send.
        mono { sendLog(pid, type, platform, data) }.subscribe()
    }

    override fun destroy() {
        // Blocks the shutdown thread until each child coroutine of the shared job has completed.
        runBlocking {
            job.children.forEach {
                it.join()
            }
        }
    }
}
