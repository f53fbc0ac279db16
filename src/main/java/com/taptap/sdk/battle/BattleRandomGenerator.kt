/*
 * Wraps a generator ID from TapOnlineBattleRemote, drawing numbers and releasing it there; any
 * negative ID means no live generator, so draws return 0.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import java.io.Closeable

@Deprecated(
    message = "Use RandomNumberGenerator instead",
    replaceWith = ReplaceWith(
        "RandomNumberGenerator",
        "com.taptap.sdk.battle.RandomNumberGenerator"
    )
)
class BattleRandomGenerator(objID: Long = -1L) : Closeable {
    var objID = objID
        private set

    @Deprecated(message = "Use RandomNumberGenerator.randomInt()")
    fun randomInt(): Int {
        // Shares the monitor of the synchronized free, so the ID cannot be released between this
        // check and the draw.
        synchronized(this) {
            if (objID < 0L) return 0
            return TapOnlineBattleRemote.randomInt(objID)
        }
    }

    @Synchronized
    @Deprecated(message = "Use RandomNumberGenerator.free()")
    fun free() {
        if (objID < 0L) return
        TapOnlineBattleRemote.freeRandomNumberGenerator(objID)
        objID = -1L
    }

    override fun close() {
        free()
    }
}
