/*
 * Checks the battle API and the Unreal router when the SDK has never been initialized. Every
 * listener-taking call must be dropped without answering, which the Recorder proves by staying
 * empty, and the value calls must return their empty results. The router answers each request
 * directly. For connect it still reports a failure through the callback.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.internal.ue.TapBattleUERouter
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Nothing here initializes the SDK: this class runs in a JVM of its own. */
@RunWith(RobolectricTestRunner::class)
class BattleBeforeInitTest {
    @Test
    fun everyCallBeforeInitReturnsSilently() {
        // Every listener is a proxy from this Recorder, so any call the SDK made on one would show
        // up in rec.calls.
        val rec = Recorder()
        TapTapOnlineBattle.registerOnlineBattleCallback(rec.of())
        TapTapOnlineBattle.connect(rec.of())
        TapTapOnlineBattle.disconnect(rec.of())
        TapTapOnlineBattle.createRoom(CreateRoomConfig(), rec.of())
        TapTapOnlineBattle.matchRoom(MatchRoomConfig(), rec.of())
        TapTapOnlineBattle.getRoomList(listener = rec.of())
        TapTapOnlineBattle.joinRoom("room-1", listener = rec.of())
        TapTapOnlineBattle.leaveRoom(rec.of())
        TapTapOnlineBattle.updatePlayerCustomStatus(1, rec.of())
        TapTapOnlineBattle.updatePlayerCustomProperties("p", rec.of())
        TapTapOnlineBattle.updateRoomProperties(listener = rec.of())
        TapTapOnlineBattle.startFrameSync(rec.of())
        TapTapOnlineBattle.sendFrameInput("d", rec.of())
        TapTapOnlineBattle.stopFrameSync(rec.of())
        TapTapOnlineBattle.kickRoomPlayer("p", rec.of())
        TapTapOnlineBattle.sendCustomMessage("m", listener = rec.of())
        TapTapOnlineBattle.setLogLevel(1)
        assertEquals(emptyList<Any>(), rec.calls)
        // Both the generator and the draw by id give 0 instead of throwing, and getVersion gives
        // null.
        assertEquals(0, TapTapOnlineBattle.NewRandomNumberGenerator(7).randomInt())
        assertEquals(0, TapTapOnlineBattle.randomInt(1))
        assertNull(TapTapOnlineBattle.getVersion())
    }

    @Test
    fun routerAnswersBeforeTheBattleModuleIsReady() {
        val results = mutableListOf<String>()
        val callback = EngineBridgeCallback { results.add(it) }
        // Sends a request with empty params and no activity, and parses the router's direct
        // answer.
        fun route(method: String) = JSONObject(TapBattleUERouter.route(null, """{"method":"$method","params":"{}"}""", callback))
        // connect still answers async and delivers exactly one failure through the callback. Its
        // content holds errorCode -2.
        assertEquals("""{"success":true,"async":true}""", route("connect").toString())
        val failure = JSONObject(JSONObject(results.single()).getString("content"))
        assertEquals(-2, failure.getInt("errorCode"))
        // These methods answer directly with a not-initialized message, and getVersion answers
        // with an empty data string, so none of them adds to results.
        assertTrue(route("registerOnlineBattleCallback").getString("message").contains("not initialized"))
        assertTrue(route("randomInt").getString("message").contains("not initialized"))
        assertEquals("", route("getVersion").getString("data"))
        assertEquals(1, results.size)
    }
}
