/*
 * Walks the whole Unreal Engine request flow once and prints every request, direct answer and
 * callback payload, with no assertions. The engine callback keeps only the latest result, so the
 * created room's id can be read from it. A second session from TapOnlineBattleRemote acts as the
 * other player. The run ends with generator draws, logging, version, an unknown method and
 * unregistering.
 */
package com.taptap.sdk.battle.internal.ue

import android.app.Activity
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start of the Unreal Engine bridge: does the engine's part (the SDK init, then JSON requests to
 * TapBattleUERouter.route) and prints each answer and each result the EngineBridgeCallback gets.
 */
@RunWith(RobolectricTestRunner::class)
class UnrealHostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TapTapSdk.init(activity.applicationContext, TapTapSdkOptions("my-client-id", "my-client-token", 0), null)
        var result = JSONObject()
        // Each result replaces result, so it has to be read right after its call, as with
        // createRoom's room id.
        val engine = EngineBridgeCallback { println("    result: $it").also { _ -> result = JSONObject(it) } }
        val notified = EngineBridgeCallback { println("    notified: $it") }
        fun route(method: String, params: String? = null, callback: EngineBridgeCallback = engine): String {
            val request = JSONObject().put("method", method).put("params", params).toString()
            println("route $request")
            return TapBattleUERouter.route(activity, request, callback).also { println("    answer: $it") }
        }

        // Registration gets notified instead of engine, so events print as notified and do not
        // overwrite result.
        route("registerOnlineBattleCallback", callback = notified)
        route("connect")
        route("createRoom", """{"roomCfg":{"maxPlayerCount":4,"type":"coop","name":"Raid"},"playerCfg":{"customStatus":1}}""")
        val roomId = JSONObject(result.getString("content")).getString("id")
        // The rival connects now but joins only after this player, so the join below notifies this
        // player of the rival's entry.
        val rival = TapOnlineBattleRemote.openSession()
        route("getRoomList", """{"roomType":"coop","offset":0,"limit":10}""")
        route("joinRoom", """{"roomId":"$roomId","playerCfg":{"customStatus":2}}""")
        rival.call("joinRoom", """{"roomId":"$roomId"}""")
        route("updatePlayerCustomStatus", """{"status":3}""")
        route("updatePlayerCustomProperties", """{"properties":"{\"class\":\"mage\"}"}""")
        route("updateRoomProperties", """{"name":"Raid II","customProperties":"{\"boss\":\"dragon\"}"}""")
        route("startFrameSync")
        route("sendFrameInput", """{"data":"{\"cast\":\"fireball\"}"}""")
        route("stopFrameSync")
        route("sendCustomMessage", """{"msg":"ready?","type":0}""")
        route("kickRoomPlayer", """{"playerId":"${rival.playerId}"}""")
        // The rival opens a duel room with rank "gold", so matchRoom with the same config has an
        // open room to join.
        rival.call("createRoom", """{"roomCfg":{"maxPlayerCount":2,"type":"duel","matchParams":{"rank":"gold"}}}""")
        route("matchRoom", """{"roomCfg":{"maxPlayerCount":2,"type":"duel","matchParams":{"rank":"gold"}}}""")
        route("leaveRoom")
        route("disconnect")
        // Two generators share the seed 2024. The loop draws from each in turn so the printed
        // numbers can be compared pair by pair.
        val first = JSONObject(route("newRandomNumberGenerator", """{"seed":2024}""")).getString("data")
        val second = JSONObject(route("newRandomNumberGenerator", """{"seed":2024}""")).getString("data")
        repeat(2) {
            route("randomInt", """{"objID":"$first"}""")
            route("randomInt", """{"objID":"$second"}""")
        }
        route("freeRandomNumberGenerator", """{"objID":"$first"}""")
        // Drawing from the freed generator prints what it gives after freeing.
        route("randomInt", """{"objID":"$first"}""")
        route("setLogLevel", """{"level":2,"logToConsole":false}""")
        route("getVersion")
        // No method by this name exists, so the printed answer shows the router's refusal.
        route("teleport")
        route("unRegisterOnlineBattleCallback")
    }
}
