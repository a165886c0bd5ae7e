package world.iskra.common.base.domain.auth.user

/**
 * The signed-in partners user, passed to a service method as one of its arguments.
 */
data class AuthorizedPartnersUser(
    val id: String,
    val companyId: String,
    val appId: String,
    val ip: String? = null,
)
