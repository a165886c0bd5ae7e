// Stand-in for the authorize service's client: that sign-in server can't be had here, so this
// answers from users registered in memory, and null where none is registered. Not shipped in the jar.
package world.iskra.common.client.authorize

import java.util.concurrent.ConcurrentHashMap
import org.springframework.stereotype.Component
import world.iskra.common.client.authorize.domain.AuthorizeIskraAdminUser
import world.iskra.common.client.authorize.domain.AuthorizePartnersUser

@Component
class AuthorizeGrpcClient {

    private val partnersUsers = ConcurrentHashMap<Pair<String, String>, AuthorizePartnersUser>()
    private val iskraAdminUsers = ConcurrentHashMap<Pair<String, String>, AuthorizeIskraAdminUser>()

    fun registerPartnersUser(companyId: String, id: String, user: AuthorizePartnersUser) {
        partnersUsers[companyId to id] = user
    }

    fun registerIskraAdminUser(companyId: String, id: String, user: AuthorizeIskraAdminUser) {
        iskraAdminUsers[companyId to id] = user
    }

    suspend fun getPartnersUser(companyId: String, id: String): AuthorizePartnersUser? =
        partnersUsers[companyId to id]

    suspend fun getIskraAdminUser(companyId: String, id: String): AuthorizeIskraAdminUser? =
        iskraAdminUsers[companyId to id]
}
