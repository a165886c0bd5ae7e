/*
 * Names the log categories a record can be filed under.
 */
package world.iskra.common.data.model

import com.fasterxml.jackson.annotation.JsonValue

enum class IskraLogType(@JsonValue val value: String) {
    ACCOUNT("account"),
    WALLET("wallet"),
    PIONEER_NFT("pioneernft"),
    REWARD("reward"),
    CONSOLE("console"),
    AUTHORIZE("authorize"),
    MARKETPLACE("marketplace"),
    CONTRACT("contract"),
    NFT("nft"),
    FT("ft")
}
