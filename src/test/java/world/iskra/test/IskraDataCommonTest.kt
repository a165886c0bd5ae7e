/*
 * Checks, in one Spring context with an embedded broker, that @ActivityLog methods publish filled
 * activity records and that IskraLogProducer's three send forms write the expected JSON to the
 * ilog topic. setUp registers the users the log looks up and subscribes one consumer that all
 * tests share, so each test must read every record it causes or the next test receives it. Helpers
 * parse each record as a map, check the activity envelope and drop the varying timestamps before
 * comparing. The last two tests start separate contexts to check shutdown and startup failure.
 */
package world.iskra.test

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import kotlinx.coroutines.runBlocking
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.runner.ApplicationContextRunner
import org.springframework.context.annotation.Import
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.kafka.test.utils.KafkaTestUtils
import org.springframework.stereotype.Service
import world.iskra.common.base.domain.auth.user.AuthorizedIskraAdminUser
import world.iskra.common.base.domain.auth.user.AuthorizedPartnersUser
import world.iskra.common.client.authorize.AuthorizeGrpcClient
import world.iskra.common.client.authorize.domain.AuthorizeIskraAdminUser
import world.iskra.common.client.authorize.domain.AuthorizePartnersUser
import world.iskra.common.data.activity.aspect.annotation.ActivityLog
import world.iskra.common.data.config.IskraDataCommonConfig
import world.iskra.common.data.model.IskraLogType
import world.iskra.common.data.model.IskraPlatform
import world.iskra.common.data.service.IskraLogProducer

/**
 * A service's context that scans world.iskra.common, with the settings of application.yml and an
 * embedded broker; every record is read back from the topic.
 */
@SpringBootTest
@EmbeddedKafka(topics = ["ilog"])
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IskraDataCommonTest @Autowired constructor(
    private val caller: Caller,
    private val producer: IskraLogProducer,
    private val authorizeGrpcClient: AuthorizeGrpcClient,
    private val broker: EmbeddedKafkaBroker,
) {

    // Nested in a test, Caller is left out of the scan, so it is imported.
    @SpringBootApplication(scanBasePackages = ["world.iskra.common"])
    @Import(Caller::class)
    class App

    data class Request(val id: Long, val name: String)

    @Service
    class Caller {
        /**
         * With Request(5, "ring") and count 3 this fills to "ring x3 #{unknown}", because a
         * placeholder that names no parameter is kept as written.
         */
        @ActivityLog(action = "UPDATE", event = "#{req.name} x#{count} #{unknown}")
        fun update(user: AuthorizedPartnersUser, req: Request, count: Int) = "updated ${req.id}"

        @ActivityLog(action = "DELETE", event = "delete #{id}")
        fun delete(admin: AuthorizedIskraAdminUser, id: Long) = "deleted $id"

        /**
         * Takes both user kinds to show which one fills the user fields.
         */
        @ActivityLog(action = "BOTH")
        fun both(admin: AuthorizedIskraAdminUser, user: AuthorizedPartnersUser) = "both"

        @ActivityLog(action = "VIEW", event = "view #{page}")
        fun view(page: Int) = "viewed $page"

        /**
         * Returns Unit, showing that a method without a value is still logged.
         */
        @ActivityLog(action = "NOTE", event = "note #{text}")
        fun note(text: String) {}

        @ActivityLog(action = "FAIL")
        fun fail(): String = throw IllegalStateException("fail")
    }

    // Its value takes a while to read, so its send is still pending when the context closes.
    class SlowEvent {
        /**
         * Each read sleeps 500 ms, and the record expected after close holds it as value: slow.
         */
        val value: String get() = "slow".also { Thread.sleep(500) }
    }

    /**
     * These ids match the registrations in setUp, which take companyId before id.
     */
    private val partnersUser = AuthorizedPartnersUser(id = "u1", companyId = "c1", appId = "a1", ip = "127.0.0.1")
    private val adminUser = AuthorizedIskraAdminUser(id = "m1", companyId = "c2")
    private val mapper = jacksonObjectMapper()
    private lateinit var consumer: Consumer<String, String>

    @BeforeAll
    fun setUp() {
        authorizeGrpcClient.registerPartnersUser("c1", "u1", AuthorizePartnersUser("kim@iskra.world", "Kim"))
        authorizeGrpcClient.registerIskraAdminUser("c2", "m1", AuthorizeIskraAdminUser("lee@iskra.world", "Lee"))
        val props = KafkaTestUtils.consumerProps("test", "false", broker)
        consumer = DefaultKafkaConsumerFactory(props, StringDeserializer(), StringDeserializer()).createConsumer()
        broker.consumeFromAnEmbeddedTopic(consumer, "ilog")
    }

    @AfterAll
    fun tearDown() = consumer.close()

    /**
     * Parses one JSON record value into a map, and fails if none arrives within 10,000 ms.
     */
    private fun record(): Map<String, Any?> =
        mapper.readValue(KafkaTestUtils.getSingleRecord(consumer, "ilog", 10_000).value())

    // An activity log's envelope comes from the settings; its payload is returned without createdAt.
    @Suppress("UNCHECKED_CAST")
    private fun activity(): Map<String, Any?> = record().let {
        assertEquals(listOf("local", "iskra-console-api", "console"), listOf(it["iskraPhase"], it["iskraPlatformCode"], it["iskraType"]))
        // The cast binds before the minus, so createdAt is removed from the payload map, not from
        // the record.
        it["iskraLogDes"] as Map<String, Any?> - "createdAt"
    }

    /**
     * user holds companyId, user id, mail and name in that order; appId and ip stay null unless
     * given.
     */
    private fun event(type: String, name: String, user: List<String?>, appId: String? = null, ip: String? = null) = mapOf(
        "type" to type, "name" to name, "appId" to appId, "companyId" to user[0],
        "partnersUserId" to user[1], "partnersUserMail" to user[2], "partnersUserName" to user[3], "ip" to ip,
    )

    @Test
    fun `a partners user's call logs the filled event with the user and the authorize client's details`() {
        assertEquals("updated 5", caller.update(partnersUser, Request(5, "ring"), 3))
        val user = listOf("c1", "u1", "kim@iskra.world", "Kim")
        assertEquals(event("UPDATE", "ring x3 #{unknown}", user, appId = "a1", ip = "127.0.0.1"), activity())
    }

    @Test
    fun `an admin user's call logs its ids in the partnersUser fields, and a partners user wins over it`() {
        assertEquals("deleted 7", caller.delete(adminUser, 7))
        // An admin has no appId or ip, so both are null, while its ids, mail and name fill the
        // partnersUser fields.
        assertEquals(event("DELETE", "delete 7", listOf("c2", "m1", "lee@iskra.world", "Lee")), activity())
        assertEquals("both", caller.both(adminUser, partnersUser))
        // u1 is the partners user's id, not the admin's m1.
        assertEquals("u1", activity()["partnersUserId"])
    }

    @Test
    fun `an anonymous call logs empty user fields, also when it returns nothing`() {
        assertEquals("viewed 2", caller.view(2))
        // User fields are empty strings here, whereas appId and ip are null.
        assertEquals(event("VIEW", "view 2", listOf("", "", "", "")), activity())
        caller.note("hi")
        assertEquals("note hi", activity()["name"])
    }

    @Test
    fun `a call that throws reaches the caller and logs nothing`() {
        assertThrows<IllegalStateException> { caller.fail() }
        // A shorter 2,000 ms wait, since the test expects no record at all.
        assertTrue(KafkaTestUtils.getRecords(consumer, 2_000).isEmpty)
    }

    @Test
    fun `sendLog from Kotlin sends an iLog envelope`() {
        runBlocking { producer.sendLog(key = "pid-1", iskraType = IskraLogType.WALLET, platform = IskraPlatform.WALLET, event = mapOf("amount" to 10)) }
        val envelope = mapOf("iskraPhase" to "local", "iskraPid" to "pid-1", "iskraPlatformCode" to "iskra-wallet-api", "iskraType" to "wallet")
        // WALLET maps to the code iskra-wallet-api and the type wallet; the creation time varies,
        // so it is dropped.
        assertEquals(envelope + ("iskraLogDes" to mapOf("amount" to 10)), record() - "iskraCreatedTime")
    }

    @Test
    fun `sendLogAsyncForJava sends an iLog envelope`() {
        producer.sendLogAsyncForJava("pid-2", IskraLogType.NFT, IskraPlatform.SDK, mapOf("amount" to 20))
        val envelope = mapOf("iskraPhase" to "local", "iskraPid" to "pid-2", "iskraPlatformCode" to "iskra-sdk", "iskraType" to "nft")
        assertEquals(envelope + ("iskraLogDes" to mapOf("amount" to 20)), record() - "iskraCreatedTime")
    }

    @Test
    fun `sendLog of a raw map sends it as it is`() {
        runBlocking { producer.sendLog(mapOf("event" to "raw", "count" to 1)) }
        // There is no envelope, so the record equals the map and nothing is removed before
        // comparing.
        assertEquals(mapOf("event" to "raw", "count" to 1), record())
    }

    @Test
    fun `closing the context waits for a pending send`() {
        // A second context from the nested App, whose producer also writes to the topic the shared
        // consumer reads.
        val context = SpringApplicationBuilder(App::class.java).run()
        val producer = context.getBean(IskraLogProducer::class.java)
        // A first send opens the Kafka producer, which the context closes with it.
        runBlocking { producer.sendLog(mapOf("event" to "first")) }
        assertEquals(mapOf("event" to "first"), record())
        // Passes the key, type, platform and event by position, the event being the slow one.
        runBlocking { producer.sendLog("pid-3", IskraLogType.FT, IskraPlatform.SDK, SlowEvent()) }
        context.close()
        // Read after close, so the record reaching the topic shows that the close waited for the
        // slow send.
        assertEquals(mapOf("value" to "slow"), record()["iskraLogDes"])
    }

    @Test
    fun `missing settings and unknown platforms fail`() {
        // Only the topic and profile are set, so the remaining settings are missing and startup
        // must fail.
        ApplicationContextRunner()
            .withUserConfiguration(IskraDataCommonConfig::class.java)
            .withPropertyValues("ilog.topic=ilog", "spring.profiles.active=local")
            .run { assertThat(it).hasFailed() }
        // A constant-style name, unlike the lowercase codes seen in the envelopes, is rejected.
        assertThrows<IllegalStateException> { IskraPlatform.fromValue("ISKRA_CONSOLE_API") }
    }
}
