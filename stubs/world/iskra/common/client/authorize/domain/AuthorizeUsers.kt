// Stand-in for the authorize service's user replies: only the fields the activity log reads.
package world.iskra.common.client.authorize.domain

data class AuthorizePartnersUser(val email: String, val name: String)

data class AuthorizeIskraAdminUser(val email: String, val name: String)
