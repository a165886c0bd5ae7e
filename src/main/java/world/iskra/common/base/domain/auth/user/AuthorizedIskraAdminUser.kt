package world.iskra.common.base.domain.auth.user

/**
 * The signed-in admin user, passed to a service method as one of its arguments.
 */
data class AuthorizedIskraAdminUser(
    val id: String,
    val companyId: String,
)
