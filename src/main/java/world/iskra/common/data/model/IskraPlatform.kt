/*
 * Lists the services that can emit logs, each serialized by its string value.
 */
package world.iskra.common.data.model

import com.fasterxml.jackson.annotation.JsonValue

enum class IskraPlatform(@JsonValue val value: String) {

    CORE("iskra-core-api"),
    WALLET("iskra-wallet-api"),
    AUTH("iskra-auth-api"),
    CHAIN_READER("iskra-chain-reader"),
    ADMIN("iskra-admin-api"),
    AUTHORIZE("iskra-authorize-api"),
    ISKRA_LOG_BATCH("iskra-log-batch"),
    CONSOLE("iskra-console-api"),
    MARKETPLACE("iskra-marketplace-api"),
    PLATFORM_ADMIN("platform-admin-api"),
    SDK("iskra-sdk"),
    NONE("none");

    companion object {
        /**
         * This map is built once, when the companion first loads, and is keyed by each distinct
         * value string.
         */
        private val mapping = IskraPlatform.values().associateBy(IskraPlatform::value)
        /**
         * For example, "iskra-sdk" resolves to SDK, while any unknown string throws
         * IllegalStateException. The message names IskraPlatform, the declaring class of this
         * companion.
         */
        fun fromValue(value: String) = mapping[value] ?: throw IllegalStateException("Look up failed for $value at ${javaClass.declaringClass}")
    }
}
