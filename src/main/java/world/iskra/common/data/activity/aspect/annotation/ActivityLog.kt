/*
 * Runtime retention keeps this function marker readable by reflection while the program runs.
 */
package world.iskra.common.data.activity.aspect.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityLog(val action: String, val event: String = "")
