/*
 * Exercises TapTapOnlineBattle with two Recorders: rec collects listener answers in order, and
 * events collects the notifications on the registered TapOnlineBattleCallback. setUp initializes
 * the SDK if needed, registers the callback and connects, keeping the player id from connect's
 * success. tearDown leaves any room and unregisters the callback so one test's notifications do
 * not reach another. A second player is made with TapOnlineBattleRemote.openSession, whose call
 * takes a method name and a JSON request and returns the JSON reply.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.battle.model.RoomConfig
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.battle.model.RoomListData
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

/** The battle SDK's public API as a Java or Kotlin game calls it, on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TapTapOnlineBattleTest {
    private val rec = Recorder()
    private val events = Recorder()
    private val callback = events.of<TapOnlineBattleCallback>()
    /**
     * Filled by setUp with the id connect returns, and compared against event arguments and room
     * owners.
     */
    private var me = ""

    @Before
    fun setUp() {
        Recorder.initSdk(RuntimeEnvironment.getApplication())
        TapTapOnlineBattle.registerOnlineBattleCallback(callback)
        TapTapOnlineBattle.connect(rec.of())
        // take fails unless connect's first answer was onSuccess; that answer's argument is the
        // player id.
        me = rec.take("onSuccess") as String
    }

    @After
    fun tearDown() {
        // Called without a listener, so nothing is recorded whether or not the test was in a room.
        TapTapOnlineBattle.leaveRoom()
        TapTapOnlineBattle.unRegisterOnlineBattleCallback(callback)
    }

    /**
     * Creates a room of the given type and capacity, named "R-<type>", and returns the RoomInfo
     * from onSuccess.
     */
    private fun createRoom(type: String, max: Int = 2): RoomInfo {
        TapTapOnlineBattle.createRoom(CreateRoomConfig(RoomConfig(max, type, name = "R-$type")), rec.of())
        return rec.take("onSuccess") as RoomInfo
    }

    @Test
    fun everyCallReachesTheServerAndAnswersItsListener() {
        val room = createRoom("api")
        // The list is filtered by the type "api", so exactly one room is expected and single()
        // fails otherwise.
        TapTapOnlineBattle.getRoomList("api", 0, 20, rec.of())
        assertEquals(room.id, (rec.take("onSuccess") as RoomListData).rooms.single().id)
        TapTapOnlineBattle.joinRoom(room.id, PlayerConfig(3), rec.of())
        assertEquals(room, rec.take("onSuccess"))
        TapTapOnlineBattle.updatePlayerCustomStatus(4, rec.of())
        TapTapOnlineBattle.updatePlayerCustomProperties("{\"a\":1}", rec.of())
        TapTapOnlineBattle.updateRoomProperties("R2", "{\"b\":2}", rec.of())
        TapTapOnlineBattle.startFrameSync(rec.of())
        TapTapOnlineBattle.sendFrameInput("go", rec.of())
        TapTapOnlineBattle.stopFrameSync(rec.of())
        TapTapOnlineBattle.sendCustomMessage("hi", 0, emptyList(), rec.of())
        TapTapOnlineBattle.setLogLevel(2, false)
        // Of the calls above, the seven that take a listener, updatePlayerCustomStatus through
        // sendCustomMessage, each answer onSuccess. setLogLevel takes no listener.
        repeat(7) { rec.take("onSuccess") }
        TapTapOnlineBattle.kickRoomPlayer("nobody", rec.of())
        assertEquals(TapOnlineBattleRemote.ERROR_NO_SUCH_PLAYER, (rec.take("onFailure") as ErrorResponse).code)
        TapTapOnlineBattle.leaveRoom(rec.of())
        TapTapOnlineBattle.disconnect(rec.of())
        repeat(2) { rec.take("onSuccess") }

        // take removes the status notification, which carries this player's id. The remaining five
        // then appear in order, so index 3 is onFrameReceived, and its frame holds the input "go".
        assertEquals(me, events.take("onPlayerCustomStatusChanged"))
        assertEquals(listOf("onPlayerCustomPropertiesChanged", "onRoomPropertiesChanged", "onFrameSyncStarted",
            "onFrameReceived", "onFrameSyncStopped"), events.calls.map { it.first })
        assertEquals("go", (events.calls[3].second as FrameData).inputs.single().data)
    }

    @Test
    fun matchRoomJoinsAMatchingRoomElseCreatesOne() {
        // The rival creates an open match room with lv "1" first, so matchRoom with the same
        // params joins it. The reply ids include the matched one, the room has both players and
        // the rival is told of the entry.
        val rival = TapOnlineBattleRemote.openSession()
        val open = rival.call("createRoom", """{"roomCfg":{"maxPlayerCount":2,"type":"match","matchParams":{"lv":"1"}}}""")
        TapTapOnlineBattle.matchRoom(MatchRoomConfig(RoomConfig(2, "match", mapOf("lv" to "1"))), rec.of())
        val matched = rec.take("onSuccess") as RoomInfo
        assertTrue(open.contains(matched.id))
        assertEquals(2, matched.players.size)
        assertTrue(rival.inbox.single().startsWith("playerEntered"))
        // The lv "1" room is now full and no room has lv "2", so matchRoom creates a new one owned
        // by this player.
        TapTapOnlineBattle.matchRoom(MatchRoomConfig(RoomConfig(2, "match", mapOf("lv" to "2"))), rec.of())
        val created = rec.take("onSuccess") as RoomInfo
        assertNotEquals(matched.id, created.id)
        assertEquals(me, created.ownerId)
    }

    @Test
    fun serverErrorsReachTheListener() {
        val rival = TapOnlineBattleRemote.openSession()
        // A room with a capacity of one is already full with its creator, so joining fails with
        // ERROR_ROOM_FULL.
        val full = JSONObject(rival.call("createRoom", """{"roomCfg":{"maxPlayerCount":1}}""")).getString("id")
        TapTapOnlineBattle.joinRoom(full, PlayerConfig(), rec.of())
        assertEquals(TapOnlineBattleRemote.ERROR_ROOM_FULL, (rec.take("onFailure") as ErrorResponse).code)
        // This player is in no room, so frame sync fails with exactly this code and message.
        TapTapOnlineBattle.startFrameSync(rec.of())
        assertEquals(ErrorResponse(TapOnlineBattleRemote.ERROR_NOT_IN_ROOM, "not in room"), rec.take("onFailure"))
        // After disconnect, even a room list request fails with ERROR_NOT_CONNECTED.
        TapTapOnlineBattle.disconnect()
        TapTapOnlineBattle.getRoomList(listener = rec.of())
        assertEquals(TapOnlineBattleRemote.ERROR_NOT_CONNECTED, (rec.take("onFailure") as ErrorResponse).code)
    }

    @Test
    fun theSameSeedGivesTheSameNumbersAndAFreedGeneratorGivesZero() {
        // Two generators with seed 42, made through either spelling of the factory, draw the same
        // five numbers. Seed 43 draws a different run, and a closed generator returns 0.
        val a = TapTapOnlineBattle.NewRandomNumberGenerator(42)
        val b = TapTapOnlineBattle.newRandomNumberGenerator(42)
        val first = List(5) { a.randomInt() }
        assertEquals(first, List(5) { b.randomInt() })
        assertNotEquals(first, List(5) { TapTapOnlineBattle.newRandomNumberGenerator(43).randomInt() })
        a.close()
        assertEquals(0, a.randomInt())
        // A third seed-42 generator is made by id and drawn through two handles in turn. The
        // deprecated wrapper gets the first number and randomInt by id the second, because both
        // advance the same generator.
        val id = TapOnlineBattleRemote.newRandomNumberGenerator(42)
        @Suppress("DEPRECATION")
        val legacy = BattleRandomGenerator(id)
        @Suppress("DEPRECATION")
        assertEquals(first[0], legacy.randomInt())
        assertEquals(first[1], TapTapOnlineBattle.randomInt(id))
        TapTapOnlineBattle.freeRandomNumberGenerator(id)
        @Suppress("DEPRECATION")
        assertEquals(0, legacy.randomInt())
        @Suppress("DEPRECATION")
        val freed = BattleRandomGenerator(TapOnlineBattleRemote.newRandomNumberGenerator(7)).apply { free() }
        assertEquals(-1L, freed.objID)
    }
}
