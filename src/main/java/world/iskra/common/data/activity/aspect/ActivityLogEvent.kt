/*
 * Carries one activity record: only type and name are required, and createdAt defaults to the
 * epoch milliseconds at which the event object is constructed.
 */
package world.iskra.common.data.activity.aspect

import java.time.Instant

data class ActivityLogEvent(
    val type: String,
    val name: String,
    val appId: String? = null,
    val companyId: String? = null,
    val partnersUserId: String? = null,
    val partnersUserMail: String? = null,
    val partnersUserName: String? = null,
    val ip: String? = null,
    val createdAt: Long = Instant.now().toEpochMilli(),
)
