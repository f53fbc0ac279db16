/*
 * Drives TapBattleUERouter.route with JSON requests shaped as the engine sends them. Every direct
 * answer is a JSON string. Async methods answer ASYNC and deliver their result to callback, which
 * parses it into results, while notifications go to eventCallback and land in events. setUp
 * initializes the SDK, registers eventCallback and connects, and tearDown leaves the room and
 * unregisters through the router too. call clears results first, so each async call must yield
 * exactly one result with code 0.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.Recorder
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The router as Unreal Engine calls it: JSON requests in, JSON answers back and results through the callback. */
@RunWith(RobolectricTestRunner::class)
class TapBattleUERouterTest {
    private val results = mutableListOf<JSONObject>()
    private val events = mutableListOf<JSONObject>()
    /**
     * Each result carries a code, 0 on success and -1 for the failed join below, and a content
     * string that itself holds JSON.
     */
    private val callback = EngineBridgeCallback { results.add(JSONObject(it)) }
    private val eventCallback = EngineBridgeCallback { events.add(JSONObject(it)) }

    @Before
    fun setUp() {
        Recorder.initSdk(RuntimeEnvironment.getApplication())
        // Registration passes eventCallback, so notifications from then on go there and not into
        // results.
        assertEquals(ASYNC, route("registerOnlineBattleCallback", cb = eventCallback))
        assertEquals(ASYNC, route("connect"))
    }

    @After
    fun tearDown() {
        route("leaveRoom")
        route("unRegisterOnlineBattleCallback")
    }

    /**
     * With null params, JSONObject.put removes the key, so the request carries no params field.
     */
    private fun route(method: String, params: String? = null, cb: EngineBridgeCallback? = callback): String =
        TapBattleUERouter.route(null, JSONObject().put("method", method).put("params", params).toString(), cb)

    /** Routes an async call and gives the content of its successful result. */
    private fun call(method: String, params: String? = null): String {
        results.clear()
        assertEquals(ASYNC, route(method, params))
        val result = results.single()
        // The result itself is the assertion message, so a failure shows the whole payload.
        assertEquals(result.toString(), 0, result.getInt("code"))
        return result.getString("content")
    }

    /**
     * Checks that a direct answer has success true, and returns its data field as a string.
     */
    private fun data(answer: String) = JSONObject(answer).also { assertTrue(answer, it.getBoolean("success")) }.getString("data")

    @Test
    fun routesEveryMethodAsTheEngineCallsIt() {
        // connect answers again after setUp's connect, and its content holds this player's id.
        val me = JSONObject(call("connect")).getString("playerId")
        val room = JSONObject(call("createRoom", """{"roomCfg":{"maxPlayerCount":3,"type":"ue","name":"UE"},"playerCfg":{"customStatus":1}}"""))
        assertEquals("UE", room.getString("name"))
        val roomId = room.getString("id")
        // The rival joins before the list is taken, so the listed room reports two players.
        val rival = TapOnlineBattleRemote.openSession()
        rival.call("joinRoom", JSONObject().put("roomId", roomId).toString())
        assertEquals(2, JSONObject(call("getRoomList", """{"roomType":"ue"}""")).getJSONArray("rooms").getJSONObject(0).getInt("playerCount"))
        assertEquals(roomId, JSONObject(call("joinRoom", """{"roomId":"$roomId"}""")).getString("id"))
        call("updatePlayerCustomStatus", """{"status":3}""")
        call("updatePlayerCustomProperties", """{"properties":"{\"k\":1}"}""")
        call("updateRoomProperties", """{"name":"UE2","customProperties":"c"}""")
        call("startFrameSync")
        call("sendFrameInput", """{"data":"fire"}""")
        call("stopFrameSync")
        call("sendCustomMessage", """{"msg":"gg","type":1,"receivers":["${rival.playerId}"]}""")
        assertTrue(rival.inbox.last().contains("gg"))
        call("kickRoomPlayer", """{"playerId":"${rival.playerId}"}""")
        // The rival's new "ue-match" room is the open room of that type, so matchRoom joins it and
        // returns its id.
        val other = JSONObject(rival.call("createRoom", """{"roomCfg":{"maxPlayerCount":2,"type":"ue-match"}}""")).getString("id")
        assertEquals(other, JSONObject(call("matchRoom", """{"roomCfg":{"maxPlayerCount":2,"type":"ue-match"}}""")).getString("id"))
        call("leaveRoom")
        call("disconnect")
        // Eight events arrive, in order: the rival's entry, the three updates, the three frame
        // sync steps and the kick.
        val eventNames = events.map { JSONObject(it.getString("content")).getString("event") }
        assertEquals(listOf("playerEntered", "playerCustomStatusChanged", "playerCustomPropertiesChanged", "roomPropertiesChanged",
            "frameSyncStarted", "frameReceived", "frameSyncStopped", "playerKicked"), eventNames)
        // events[5] is frameReceived, and its content includes this player's id.
        assertTrue(events[5].getString("content").contains(me))

        // Two seed-9 generators get different ids but draw the same number. The id is passed once
        // as a JSON string and once as a bare number, and the router accepts both.
        val a = data(route("newRandomNumberGenerator", """{"seed":9}"""))
        val b = data(route("newRandomNumberGenerator", """{"seed":9}"""))
        assertNotEquals(a, b)
        val drawn = route("randomInt", """{"objID":"$a"}""")
        assertEquals(drawn, route("randomInt", """{"objID":$b}"""))
        assertEquals(SUCCESS, route("freeRandomNumberGenerator", """{"objID":"$a"}"""))
        // A freed generator answers 0 as its data.
        assertEquals(0, JSONObject(route("randomInt", """{"objID":"$a"}""")).getInt("data"))
        assertEquals(SUCCESS, route("setLogLevel", """{"level":2}"""))
        assertTrue(data(route("getVersion")).isNotEmpty())
        assertEquals(SUCCESS, route("unRegisterOnlineBattleCallback"))
    }

    @Test
    fun badRequestsAreRefused() {
        fun message(answer: String) = JSONObject(answer).also { assertEquals(false, it.getBoolean("success")) }.getString("message")
        // Text that is not JSON, or is empty, gives the parse message before any method is looked
        // up.
        assertEquals("Failed to parse route request", message(TapBattleUERouter.route(null, "{not json", callback)))
        assertEquals("Failed to parse route request", message(TapBattleUERouter.route(null, "", callback)))
        assertEquals("Unknown method: fly", message(route("fly")))
        assertEquals("Params is required for createRoom", message(route("createRoom", "")))
        assertEquals("Callback is required for connect", message(route("connect", cb = null)))
        assertEquals("Failed to parse CreateRoomConfig", message(route("createRoom", "{bad")))
        // getRoomList reports bad params with a message starting "Error:", not with createRoom's
        // own parse message.
        assertTrue(message(route("getRoomList", "bad")).startsWith("Error:"))
        results.clear()
        // A join to an unknown room is still accepted as async. The failure comes through the
        // callback with code -1 and ERROR_NO_SUCH_ROOM inside its content.
        assertEquals(ASYNC, route("joinRoom", """{"roomId":"room-none"}"""))
        val failure = results.single()
        assertEquals(-1, failure.getInt("code"))
        assertEquals(TapOnlineBattleRemote.ERROR_NO_SUCH_ROOM, JSONObject(failure.getString("content")).getInt("errorCode"))
    }

    @Test
    fun notificationsReachTheRegisteredCallbackAsEventsAndStates() {
        val roomId = JSONObject(call("createRoom", """{"roomCfg":{"maxPlayerCount":2}}""")).getString("id")
        val rival = TapOnlineBattleRemote.openSession()
        rival.call("joinRoom", JSONObject().put("roomId", roomId).toString())
        // Event content is wrapped with kind "event", the event name and a data object holding the
        // player info.
        val entered = JSONObject(events.single().getString("content"))
        assertEquals("event", entered.getString("kind"))
        assertEquals("playerEntered", entered.getString("event"))
        assertEquals(rival.playerId, entered.getJSONObject("data").getJSONObject("playerInfo").getString("id"))
        // A pushed "disconnected" arrives with kind "state", with the pushed code as rawCode and
        // msg as error.errorMessage.
        TapOnlineBattleRemote.push("disconnected", """{"code":7,"msg":"bye"}""")
        val state = JSONObject(events.last().getString("content"))
        assertEquals("state", state.getString("kind"))
        assertEquals("disconnected", state.getString("state"))
        assertEquals(7, state.getInt("rawCode"))
        assertEquals("bye", state.getJSONObject("error").getString("errorMessage"))
    }

    private companion object {
        /**
         * The exact direct answers the router gives for an accepted async call and for a finished
         * direct call.
         */
        const val ASYNC = """{"success":true,"async":true}"""
        const val SUCCESS = """{"success":true}"""
    }
}
