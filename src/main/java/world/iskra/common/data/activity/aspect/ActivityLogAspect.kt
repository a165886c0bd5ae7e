/*
 * For every method carrying ActivityLog, flattens the call's arguments into a name-to-value map,
 * runs the method, then sends an activity event without waiting for it. get builds the map before
 * proceeding, then starts a mono that picks the caller from the arguments. It fetches that user
 * through authorizeGrpcClient and passes everything to one of three senders. Each sender fills an
 * ActivityLogEvent, resolving the event template against the map, and calls
 * iskraLogProducer.sendLog. Failures while logging are caught and only warned, so they never
 * change the method's result.
 */
package world.iskra.common.data.activity.aspect

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.UUID
import kotlinx.coroutines.reactor.mono
import mu.KLogging
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.reflect.MethodSignature
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import world.iskra.common.base.domain.auth.user.AuthorizedIskraAdminUser
import world.iskra.common.base.domain.auth.user.AuthorizedPartnersUser
import world.iskra.common.client.authorize.AuthorizeGrpcClient
import world.iskra.common.client.authorize.domain.AuthorizeIskraAdminUser
import world.iskra.common.client.authorize.domain.AuthorizePartnersUser
import world.iskra.common.data.activity.aspect.annotation.ActivityLog
import world.iskra.common.data.model.IskraLogType
import world.iskra.common.data.model.IskraPlatform
import world.iskra.common.data.service.IskraLogProducer
import world.iskra.common.data.util.ILogUtils

@Aspect
@Component
@Suppress("MagicNumber")
class ActivityLogAspect(
    @Value("\${spring.application.name:none}") private val applicationName: String,
    @Value("\${ilog.activity.iskra-type:CONSOLE}") private val iskraType: String,
    private val objectMapper: ObjectMapper,
    private val iskraLogProducer: IskraLogProducer,
    private val authorizeGrpcClient: AuthorizeGrpcClient,
) {

    companion object : KLogging()

    /**
     * The pointcut binds the matched annotation instance to the activityLog parameter.
     */
    @Around("execution(* *(..)) && @annotation(activityLog)")
    fun get(joinPoint: ProceedingJoinPoint, activityLog: ActivityLog): Any? {
        val signature = joinPoint.signature as MethodSignature
        val args = joinPoint.args
        val parametersName = signature.parameterNames.toList()

        /**
         * Example: a String parameter q = "x" gives "q" -> "x". An object parameter req of {id=5,
         * name=null} gives only "req.id" -> 5.
         */
        val paramMap = mutableMapOf<String, Any>()
        parametersName.forEach { parameterName ->
            val value = args[parametersName.indexOf(parameterName)]

            if (value is String || value is Number) {
                // Strings and numbers are stored as they are

                paramMap[parameterName] = value
                return@forEach
            }

            try {
                // Values that Jackson cannot turn into a map, such as a Boolean, throw here. They
                // leave no entry for that parameter and only produce a warning.
                val objValueMap = objectMapper.convertValue(value, Map::class.java)

                for ((k, v) in objValueMap) {
                    // Flattening goes one level deep, so nested objects stay as map or list values
                    // under "param.key". Null fields are dropped.
                    if (v != null) paramMap["$parameterName.$k"] = v
                }
            } catch (ex: Exception) {
                logger.warn {
                    "[ActivityLogAspect] convert obj to map. " +
                            "param=$value error=${ex.message}"
                }
            }
        }

        /**
         * Because the map is built first, it holds the arguments as they were at entry. If the
         * method throws, the exception propagates and no event is sent.
         */
        val result = joinPoint.proceed()

        /**
         * subscribe starts the work and returns at once, so the caller gets result without waiting
         * for the gRPC lookup or the send. For a method returning a lazy publisher, the event is
         * sent at return, not when that publisher runs.
         */
        mono {
            try {
                // Only the first argument of each type is used. A partners user wins over an admin
                // user when both are present.
                val auth = args.filterIsInstance<AuthorizedPartnersUser>().firstOrNull()
                val authIskraAdminUser = args.filterIsInstance<AuthorizedIskraAdminUser>().firstOrNull()

                if (auth != null) {
                    val partnersUser = authorizeGrpcClient.getPartnersUser(auth.companyId, auth.id)

                    sendILogByPartnersUser(activityLog, paramMap, partnersUser, auth)
                } else if (authIskraAdminUser != null) {
                    val iskraAdminUser = authorizeGrpcClient.getIskraAdminUser(authIskraAdminUser.companyId, authIskraAdminUser.id)

                    sendILogByIskraAdminUser(activityLog, paramMap, iskraAdminUser, authIskraAdminUser)
                }

                // With no authorized user among the arguments, the event is sent with blank
                // identity fields.
                if (auth == null && authIskraAdminUser == null) {
                    sendILog(activityLog, paramMap)
                }
            } catch (e: Exception) {
                logger.warn { "[ActivityLogAspect] ${e.message}" }
            }
        }.subscribe()

        return result
    }

    private suspend fun sendILogByPartnersUser(
        activityLog: ActivityLog,
        paramMap: Map<String, Any>,
        partnersUser: AuthorizePartnersUser?,
        authorizedPartnersUser: AuthorizedPartnersUser?,
    ) {

        // Each event gets a fresh random key.
        iskraLogProducer.sendLog(
            key = UUID.randomUUID().toString(),
            iskraType = IskraLogType.valueOf(iskraType.uppercase()),
            platform = IskraPlatform.fromValue(applicationName.lowercase()),
            event = ActivityLogEvent(
                type = activityLog.action,
                name = ILogUtils.replace(activityLog.event, paramMap),
                appId = authorizedPartnersUser?.appId,
                companyId = authorizedPartnersUser?.companyId,
                partnersUserId = authorizedPartnersUser?.id,
                partnersUserMail = partnersUser?.email,
                partnersUserName = partnersUser?.name,
                ip = authorizedPartnersUser?.ip ?: "",
            )
        )
    }

    /**
     * Admin events reuse the partnersUser fields for the admin's id, mail and name, and carry no
     * appId or ip.
     */
    private suspend fun sendILogByIskraAdminUser(
        activityLog: ActivityLog,
        paramMap: Map<String, Any>,
        iskraAdminUser: AuthorizeIskraAdminUser?,
        authorizedIskraAdminUser: AuthorizedIskraAdminUser?,
    ) {

        iskraLogProducer.sendLog(
            key = UUID.randomUUID().toString(),
            iskraType = IskraLogType.valueOf(iskraType.uppercase()),
            platform = IskraPlatform.fromValue(applicationName.lowercase()),
            event = ActivityLogEvent(
                type = activityLog.action,
                name = ILogUtils.replace(activityLog.event, paramMap),
                companyId = authorizedIskraAdminUser?.companyId,
                partnersUserId = authorizedIskraAdminUser?.id,
                partnersUserMail = iskraAdminUser?.email,
                partnersUserName = iskraAdminUser?.name,
            )
        )
    }

    private suspend fun sendILog(
        activityLog: ActivityLog,
        paramMap: Map<String, Any>,
    ) {
        iskraLogProducer.sendLog(
            key = UUID.randomUUID().toString(),
            iskraType = IskraLogType.valueOf(iskraType.uppercase()),
            platform = IskraPlatform.fromValue(applicationName.lowercase()),
            event = ActivityLogEvent(
                type = activityLog.action,
                name = ILogUtils.replace(activityLog.event, paramMap),
                companyId = "",
                partnersUserId = "",
                partnersUserMail = "",
                partnersUserName = "",
            )
        )
    }
}
