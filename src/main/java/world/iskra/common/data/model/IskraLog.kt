/*
 * Wraps a payload of any type with phase, process id, platform, creation time and log type.
 */
package world.iskra.common.data.model

data class IskraLog<T>(
    val iskraPhase: String,
    val iskraPid: String,
    val iskraPlatformCode: IskraPlatform,
    val iskraCreatedTime: Long,
    val iskraType: IskraLogType,
    val iskraLogDes: T
)
