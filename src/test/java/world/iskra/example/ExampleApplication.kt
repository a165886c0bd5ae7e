/*
 * Starts an embedded Kafka broker, then a Spring context whose OrderService methods carry
 * @ActivityLog, and registers the users that the activity log looks up. It calls each service
 * method, sends three records directly through IskraLogProducer, and closes the context so pending
 * sends finish. Only after that does a consumer read the topic back from its start and print six
 * records.
 */
package world.iskra.example

import kotlinx.coroutines.runBlocking
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.getBean
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.utils.KafkaTestUtils
import org.springframework.stereotype.Service
import world.iskra.common.base.domain.auth.user.AuthorizedIskraAdminUser
import world.iskra.common.base.domain.auth.user.AuthorizedPartnersUser
import world.iskra.common.client.authorize.AuthorizeGrpcClient
import world.iskra.common.client.authorize.domain.AuthorizeIskraAdminUser
import world.iskra.common.client.authorize.domain.AuthorizePartnersUser
import world.iskra.common.data.activity.aspect.annotation.ActivityLog
import world.iskra.common.data.model.IskraLogType
import world.iskra.common.data.model.IskraPlatform
import world.iskra.common.data.service.IskraLogProducer

/**
 * A short service using the library, with the settings of application.yml and an embedded broker.
 * It prints what its calls return, then every record they put on the topic.
 */
@SpringBootApplication(scanBasePackages = ["world.iskra.common", "world.iskra.example"])
class ExampleApplication

data class Order(val id: Long, val item: String)

@Service
class OrderService {
    /**
     * The template names the parameters and their properties, so Order(7, "ring") reads "ordered
     * ring (order 7)".
     */
    @ActivityLog(action = "ORDER", event = "ordered #{order.item} (order #{order.id})")
    fun order(user: AuthorizedPartnersUser, order: Order) = "order ${order.id} placed"

    @ActivityLog(action = "APPROVE", event = "approved company #{admin.companyId}")
    fun approve(admin: AuthorizedIskraAdminUser) = "company ${admin.companyId} approved"

    @ActivityLog(action = "VIEW", event = "viewed page #{page}")
    fun view(page: Int) = "page $page viewed"
}

fun main() {
    // One broker with one partition for the ilog topic, started by afterPropertiesSet before the
    // context so it is already running when the producer first sends.
    val broker = EmbeddedKafkaBroker(1, true, 1, "ilog").apply { afterPropertiesSet() }
    val context = runApplication<ExampleApplication>()
    context.getBean<AuthorizeGrpcClient>().apply {
        // Registration takes the company id first and the user id second, the reverse of
        // AuthorizedPartnersUser, so user-1 in company-1 here matches the user passed to order
        // below.
        registerPartnersUser("company-1", "user-1", AuthorizePartnersUser("kim@example.com", "Kim"))
        registerIskraAdminUser("company-0", "admin-1", AuthorizeIskraAdminUser("lee@example.com", "Lee"))
    }

    val orderService = context.getBean<OrderService>()
    println(orderService.order(AuthorizedPartnersUser("user-1", "company-1", "app-1", "127.0.0.1"), Order(7, "ring")))
    println(orderService.approve(AuthorizedIskraAdminUser("admin-1", "company-0")))
    // view has no user argument, so its log's user fields stay empty.
    println(orderService.view(3))

    val producer = context.getBean<IskraLogProducer>()
    producer.sendLogAsyncForJava("pid-java", IskraLogType.NFT, IskraPlatform.CONSOLE, mapOf("from" to "java"))
    // sendLog suspends, so it needs a coroutine; the Java variant above is called directly.
    runBlocking {
        producer.sendLog(key = "pid-kotlin", iskraType = IskraLogType.NFT, platform = IskraPlatform.CONSOLE, event = mapOf("from" to "kotlin"))
        producer.sendLog(mapOf("from" to "raw map"))
    }
    // Closing waits for the pending sends.
    context.close()

    val props = KafkaTestUtils.consumerProps("example", "false", broker)
    DefaultKafkaConsumerFactory(props, StringDeserializer(), StringDeserializer()).createConsumer().use {
        broker.consumeFromAnEmbeddedTopic(it, "ilog")
        // Waits up to 10,000 ms for at least six records: three activity logs and three direct
        // sends.
        KafkaTestUtils.getRecords(it, 10_000, 6).forEach { record -> println(record.value()) }
    }
    broker.destroy()
}
