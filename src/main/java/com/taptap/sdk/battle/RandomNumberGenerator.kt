/*
 * Seeded construction asks TapOnlineBattleRemote for a new generator ID, and draws and free then
 * use that ID under this instance's lock.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import java.io.Closeable

/**
 * 随机数生成器
 */
class RandomNumberGenerator(private var objID: Long = -1L) : Closeable {
    constructor(seed: Int) : this(TapOnlineBattleRemote.newRandomNumberGenerator(seed))

    fun randomInt(): Int {
        synchronized(this) {
            if (objID < 0L) return 0
            return TapOnlineBattleRemote.randomInt(objID)
        }
    }

    /**
     * 释放生成器
     */
    @Synchronized
    fun free() {
        if (objID < 0L) return
        TapOnlineBattleRemote.freeRandomNumberGenerator(objID)
        // With -1 stored, later free or close calls return at once and draws return 0.
        objID = -1L
    }

    override fun close() {
        free()
    }
}
