/*
 * Gives the current clock time in milliseconds and random UUID strings for new ids.
 */
package unnamed

import java.util.UUID

object AppUtils {
    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun generateId(): String = UUID.randomUUID().toString()
}
