package world.iskra.common.data.activity.aspect

import java.time.Instant

/**
 * createdAt defaults to the construction time in epoch milliseconds, unless a value is passed in.
 */
data class ActivityLogEvent constructor(
    val action: String,
    val event: String,
    val appId: String? = null,
    val companyId: String? = null,
    val performerId: String? = null,
    val performerEmail: String? = null,
    val performerName: String? = null,
    val performerIp: String? = null,
    val createdAt: Long = Instant.now().toEpochMilli(),
)
