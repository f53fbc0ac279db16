/*
 * Routes engine-bridge calls to TapTapOnlineBattle and TapOnlineBattleRemote, and answers every
 * call with a JSON string. Each call arrives as a JSON request naming a method plus an optional
 * params string. route decodes the request, looks the name up in RouteMethod, checks that required
 * params and callback are present, then dispatches to one handler per method. Async handlers only
 * start the SDK call and reply with an async marker; their real outcome reaches the engine later
 * through the EngineBridgeCallback wrapped in listener objects, and the internal emit helpers
 * format such callback payloads. The one piece of mutable state is the registered battle callback
 * listener.
 */
package com.taptap.sdk.battle.internal.ue

import android.app.Activity
import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.TapTapOnlineBattle
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.generateBridgeFailureResult
import com.taptap.sdk.kit.internal.enginebridge.generateBridgeSuccessResult
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so registeredCallback is shared by every caller of route.
 */
object TapBattleUERouter {
    private const val TAG = "TapBattleUERouter"
    /**
     * Error code sent to the engine callback when a handler finds the battle SDK not ready; it
     * appears in the payload as errorCode -2.
     */
    private const val ERROR_INIT_FAIL = -2
    /**
     * Holds the listener last passed to TapTapOnlineBattle.registerOnlineBattleCallback so the
     * same instance can be unregistered later; null when none is held.
     */
    private var registeredCallback: TapOnlineBattleCallback? = null

    /**
     * Shape of the top-level request. params is carried as a string and each handler parses it
     * itself, e.g. {"method":"joinRoom","params":"{\"roomId\":\"r1\"}"}.
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String? = null
    )

    /**
     * Table of accepted method names. requiresParams makes route reject a request whose params is
     * null or empty, and isAsync makes it reject one with no callback. These two flags are what
     * make the non-null assertions in route's dispatch hold.
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        /**
         * The request's method text must match methodName exactly, including case.
         */
        REGISTER_CALLBACK("registerOnlineBattleCallback", isAsync = true),
        UNREGISTER_CALLBACK("unRegisterOnlineBattleCallback"),
        CONNECT("connect", isAsync = true),
        DISCONNECT("disconnect", isAsync = true),
        CREATE_ROOM("createRoom", requiresParams = true, isAsync = true),
        MATCH_ROOM("matchRoom", requiresParams = true, isAsync = true),
        GET_ROOM_LIST("getRoomList", requiresParams = true, isAsync = true),
        JOIN_ROOM("joinRoom", requiresParams = true, isAsync = true),
        LEAVE_ROOM("leaveRoom", isAsync = true),
        UPDATE_PLAYER_CUSTOM_STATUS("updatePlayerCustomStatus", requiresParams = true, isAsync = true),
        UPDATE_PLAYER_CUSTOM_PROPERTIES("updatePlayerCustomProperties", requiresParams = true, isAsync = true),
        UPDATE_ROOM_PROPERTIES("updateRoomProperties", requiresParams = true, isAsync = true),
        KICK_ROOM_PLAYER("kickRoomPlayer", requiresParams = true, isAsync = true),
        START_FRAME_SYNC("startFrameSync", isAsync = true),
        SEND_FRAME_INPUT("sendFrameInput", requiresParams = true, isAsync = true),
        STOP_FRAME_SYNC("stopFrameSync", isAsync = true),
        SEND_CUSTOM_MESSAGE("sendCustomMessage", requiresParams = true, isAsync = true),
        SET_LOG_LEVEL("setLogLevel", requiresParams = true),
        NEW_RANDOM_NUMBER_GENERATOR("newRandomNumberGenerator", requiresParams = true),
        RANDOM_INT("randomInt", requiresParams = true),
        FREE_RANDOM_NUMBER_GENERATOR("freeRandomNumberGenerator", requiresParams = true),
        GET_VERSION("getVersion");

        companion object {
            /**
             * Linear search over all entries; an unknown name gives null, which route reports as
             * "Unknown method".
             */
            fun fromString(methodName: String): RouteMethod? {
                return values().find { it.methodName == methodName }
            }
        }
    }

    /**
     * 统一路由入口
     */
    @JvmStatic
    fun route(activity: Activity?, requestJson: String, callback: EngineBridgeCallback?): String {
        // Anything thrown outside a handler's own safeExecute, for example from getVersion, lands
        // in the catch below and becomes a failure reply instead of propagating to the bridge.
        try {
            TapLogger.logi(TAG, "route: $requestJson")

            // An empty string is skipped before decoding, and a decode failure also gives null, so
            // both end as the same parse error.
            val request = requestJson.takeIf { it.isNotEmpty() }?.decodeJsonOrNull<RouteRequest>()
            if (request == null) {
                return createErrorResponse("Failed to parse route request")
            }

            val routeMethod = RouteMethod.fromString(request.method)
            if (routeMethod == null) {
                return createErrorResponse("Unknown method: ${request.method}")
            }

            // Only null and empty params are rejected here; a params string that is present but
            // malformed is caught later by the handler.
            if (routeMethod.requiresParams && request.params.isNullOrEmpty()) {
                return createErrorResponse("Params is required for ${routeMethod.methodName}")
            }

            if (routeMethod.isAsync && callback == null) {
                return createErrorResponse("Callback is required for ${routeMethod.methodName}")
            }

            // The when covers every RouteMethod entry without an else, so adding an entry will not
            // compile until a branch is added here.
            return when (routeMethod) {
                // Branches for methods without isAsync never receive the callback, so everything
                // they report goes into the returned string.
                RouteMethod.REGISTER_CALLBACK -> registerOnlineBattleCallback(callback!!)
                RouteMethod.UNREGISTER_CALLBACK -> unregisterOnlineBattleCallback()
                RouteMethod.CONNECT -> connect(callback!!)
                RouteMethod.DISCONNECT -> disconnect(callback!!)
                RouteMethod.CREATE_ROOM -> createRoom(request.params!!, callback!!)
                RouteMethod.MATCH_ROOM -> matchRoom(request.params!!, callback!!)
                RouteMethod.GET_ROOM_LIST -> getRoomList(request.params!!, callback!!)
                RouteMethod.JOIN_ROOM -> joinRoom(request.params!!, callback!!)
                RouteMethod.LEAVE_ROOM -> leaveRoom(callback!!)
                RouteMethod.UPDATE_PLAYER_CUSTOM_STATUS -> updatePlayerCustomStatus(
                    request.params!!,
                    callback!!
                )

                RouteMethod.UPDATE_PLAYER_CUSTOM_PROPERTIES -> updatePlayerCustomProperties(
                    request.params!!,
                    callback!!
                )

                RouteMethod.UPDATE_ROOM_PROPERTIES -> updateRoomProperties(
                    request.params!!,
                    callback!!
                )

                RouteMethod.KICK_ROOM_PLAYER -> kickRoomPlayer(request.params!!, callback!!)
                RouteMethod.START_FRAME_SYNC -> startFrameSync(callback!!)
                RouteMethod.SEND_FRAME_INPUT -> sendFrameInput(request.params!!, callback!!)
                RouteMethod.STOP_FRAME_SYNC -> stopFrameSync(callback!!)
                RouteMethod.SEND_CUSTOM_MESSAGE -> sendCustomMessage(request.params!!, callback!!)
                RouteMethod.SET_LOG_LEVEL -> setLogLevel(request.params!!)
                RouteMethod.NEW_RANDOM_NUMBER_GENERATOR -> newRandomNumberGenerator(request.params!!)
                RouteMethod.RANDOM_INT -> randomInt(request.params!!)
                RouteMethod.FREE_RANDOM_NUMBER_GENERATOR -> freeRandomNumberGenerator(request.params!!)
                RouteMethod.GET_VERSION -> getVersion()
            }
        } catch (e: Exception) {
            TapLogger.loge(TAG, "route error: ${e.message}", e)
            return createErrorResponse("Route error: ${e.message}")
        }
    }

    private fun registerOnlineBattleCallback(callback: EngineBridgeCallback): String {
        return safeExecute("registerOnlineBattleCallback") {
            // Unlike the other async handlers, this one reports a not-ready SDK in the synchronous
            // reply and does not invoke the callback.
            if (isBattleReady().not()) {
                return@safeExecute createErrorResponse("TapBattle SDK is not initialized")
            }
            // Removing the previous listener first means a second register replaces the first
            // instead of leaving two bridge listeners registered. The string this call returns is
            // discarded.
            unregisterOnlineBattleCallback()
            val bridgeCallback = OnlineBattleCallbackListener(callback)
            // Kept so unregisterOnlineBattleCallback can hand this same instance back to the SDK.
            registeredCallback = bridgeCallback
            TapTapOnlineBattle.registerOnlineBattleCallback(bridgeCallback)
            createAsyncResponse()
        }
    }

    private fun unregisterOnlineBattleCallback(): String {
        return safeExecute("unRegisterOnlineBattleCallback") {
            // With nothing held this does nothing and still returns success, so unregistering
            // twice gives two success replies.
            registeredCallback?.let {
                TapTapOnlineBattle.unRegisterOnlineBattleCallback(it)
            }
            registeredCallback = null
            createSuccessResponse()
        }
    }

    private fun connect(callback: EngineBridgeCallback): String {
        return safeExecute("connect") {
            // This pattern is shared by every async handler. When the SDK is not ready, the
            // failure goes to the callback with code -2, while the synchronous reply is still the
            // async marker, so the engine sees the failure only through the callback.
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            // The listener wraps the engine callback; the outcome of connect reaches the engine
            // only through it.
            TapTapOnlineBattle.connect(TapBattleUEConnectListener(callback))
            createAsyncResponse()
        }
    }

    private fun disconnect(callback: EngineBridgeCallback): String {
        return safeExecute("disconnect") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            TapTapOnlineBattle.disconnect(TapBattleUEDisconnectListener(callback))
            createAsyncResponse()
        }
    }

    private fun createRoom(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("createRoom") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            val config =
                paramsJson.takeIf { it.isNotEmpty() }?.decodeJsonOrNull<CreateRoomConfig>()
            // A bad config is reported in the synchronous reply, and the callback is never invoked
            // for this request.
            if (config == null) {
                return@safeExecute createErrorResponse("Failed to parse CreateRoomConfig")
            }
            TapTapOnlineBattle.createRoom(config, TapBattleUECreateRoomListener(callback))
            createAsyncResponse()
        }
    }

    private fun matchRoom(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("matchRoom") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            val config =
                paramsJson.takeIf { it.isNotEmpty() }?.decodeJsonOrNull<MatchRoomConfig>()
            if (config == null) {
                return@safeExecute createErrorResponse("Failed to parse MatchRoomConfig")
            }
            TapTapOnlineBattle.matchRoom(config, TapBattleUEMatchRoomListener(callback))
            createAsyncResponse()
        }
    }

    private fun getRoomList(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("getRoomList") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            // JSONObject throws on text that is not a JSON object, and safeExecute turns that into
            // an "Error: ..." reply.
            val json = JSONObject(paramsJson)
            // Missing fields fall back to defaults, so {"roomType":"pvp"} asks for offset 0 and
            // limit 20, and {} asks for an empty roomType.
            val roomType = json.optString("roomType", "")
            val offset = json.optInt("offset", 0)
            val limit = json.optInt("limit", 20)
            TapTapOnlineBattle.getRoomList(
                roomType,
                offset,
                limit,
                TapBattleUEGetRoomListListener(callback)
            )
            createAsyncResponse()
        }
    }

    private fun joinRoom(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("joinRoom") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            val json = JSONObject(paramsJson)
            // A missing roomId becomes an empty string and is passed on unchanged.
            val roomId = json.optString("roomId", "")
            // playerCfg 缺失或解析失败时使用默认配置
            val playerCfg = json.optJSONObject("playerCfg")?.toString()?.takeIf { it.isNotEmpty() }
                ?.decodeJsonOrNull<PlayerConfig>()
                ?: PlayerConfig()
            TapTapOnlineBattle.joinRoom(
                roomId,
                playerCfg,
                TapBattleUEJoinRoomListener(callback)
            )
            createAsyncResponse()
        }
    }

    private fun leaveRoom(callback: EngineBridgeCallback): String {
        return safeExecute("leaveRoom") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            TapTapOnlineBattle.leaveRoom(TapBattleUELeaveRoomListener(callback))
            createAsyncResponse()
        }
    }

    private fun updatePlayerCustomStatus(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("updatePlayerCustomStatus") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            val json = JSONObject(paramsJson)
            // optInt yields 0 when status is missing.
            val statusInt = json.optInt("status")
            TapTapOnlineBattle.updatePlayerCustomStatus(
                statusInt,
                UpdatePlayerCustomStatusCallback(callback)
            )
            createAsyncResponse()
        }
    }

    private fun updatePlayerCustomProperties(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("updatePlayerCustomProperties") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            val json = JSONObject(paramsJson)
            // properties 统一按字符串读取
            val properties = json.optString("properties", "")
            TapTapOnlineBattle.updatePlayerCustomProperties(
                properties,
                UpdatePlayerCustomPropertiesCallback(callback)
            )
            createAsyncResponse()
        }
    }

    private fun updateRoomProperties(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("updateRoomProperties") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            val json = JSONObject(paramsJson)
            val name = json.optString("name", "")
            // Both fields default to an empty string when absent.
            val customProperties = json.optString("customProperties", "")
            TapTapOnlineBattle.updateRoomProperties(
                name,
                customProperties,
                UpdateRoomPropertiesCallback(callback)
            )
            createAsyncResponse()
        }
    }

    private fun kickRoomPlayer(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("kickRoomPlayer") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            val json = JSONObject(paramsJson)
            val playerId = json.optString("playerId", "")
            TapTapOnlineBattle.kickRoomPlayer(playerId, TapBattleUEKickRoomPlayerListener(callback))
            createAsyncResponse()
        }
    }

    private fun startFrameSync(callback: EngineBridgeCallback): String {
        return safeExecute("startFrameSync") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            TapTapOnlineBattle.startFrameSync(StartFrameSyncCallback(callback))
            createAsyncResponse()
        }
    }

    private fun sendFrameInput(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("sendFrameInput") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            val json = JSONObject(paramsJson)
            val data = json.optString("data", "")
            TapTapOnlineBattle.sendFrameInput(data, SendFrameInputCallback(callback))
            createAsyncResponse()
        }
    }

    private fun stopFrameSync(callback: EngineBridgeCallback): String {
        return safeExecute("stopFrameSync") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            TapTapOnlineBattle.stopFrameSync(StopFrameSyncCallback(callback))
            createAsyncResponse()
        }
    }

    private fun sendCustomMessage(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("sendCustomMessage") {
            if (!ensureBattleReady(callback)) {
                return@safeExecute createAsyncResponse()
            }
            val json = JSONObject(paramsJson)
            val msg = json.optString("msg", "")
            // A missing type gives 0, and a missing or non-array receivers value leaves the
            // receiver list empty.
            val type = json.optInt("type", 0)
            val receiversArray: JSONArray? = json.optJSONArray("receivers")
            val receivers = mutableListOf<String>()
            if (receiversArray != null) {
                for (i in 0 until receiversArray.length()) {
                    receivers.add(receiversArray.optString(i))
                }
            }
            TapTapOnlineBattle.sendCustomMessage(
                msg,
                type,
                receivers,
                SendCustomMessageCallback(callback)
            )
            createAsyncResponse()
        }
    }

    private fun setLogLevel(paramsJson: String): String {
        return safeExecute("setLogLevel") {
            // Synchronous methods have no callback, so a not-ready SDK is reported in the returned
            // string.
            if (isBattleReady().not()) {
                return@safeExecute createErrorResponse("TapBattle SDK is not initialized")
            }
            val json = JSONObject(paramsJson)
            // level defaults to 3 and logToConsole to true when absent.
            TapTapOnlineBattle.setLogLevel(
                json.optInt("level", 3),
                json.optBoolean("logToConsole", true)
            )
            createSuccessResponse()
        }
    }

    private fun newRandomNumberGenerator(paramsJson: String): String {
        return safeExecute("newRandomNumberGenerator") {
            if (isBattleReady().not()) {
                return@safeExecute createErrorResponse("TapBattle SDK is not initialized")
            }
            val json = JSONObject(paramsJson)
            val seed = json.optInt("seed", 0)
            // This call goes to TapOnlineBattleRemote, while randomInt and
            // freeRandomNumberGenerator go to TapTapOnlineBattle. The result is wrapped by
            // whichever createDataResponse overload matches its type, and a missing seed gives 0.
            val result = TapOnlineBattleRemote.newRandomNumberGenerator(seed)
            createDataResponse(result)
        }
    }

    private fun randomInt(paramsJson: String): String {
        return safeExecute("randomInt") {
            if (isBattleReady().not()) {
                return@safeExecute createErrorResponse("TapBattle SDK is not initialized")
            }
            val json = JSONObject(paramsJson)
            // objID may arrive as a JSON number or a numeric string; anything else, including a
            // missing key, becomes -1.
            val objID = paramAsLong(json.opt("objID")) ?: -1L
            val result = TapTapOnlineBattle.randomInt(objID)
            createDataResponse(result)
        }
    }

    private fun freeRandomNumberGenerator(paramsJson: String): String {
        return safeExecute("freeRandomNumberGenerator") {
            if (isBattleReady().not()) {
                return@safeExecute createErrorResponse("TapBattle SDK is not initialized")
            }
            val json = JSONObject(paramsJson)
            val objID = paramAsLong(json.opt("objID")) ?: -1L
            TapTapOnlineBattle.freeRandomNumberGenerator(objID)
            createSuccessResponse()
        }
    }

    private fun getVersion(): String {
        // Not wrapped in safeExecute and not gated on readiness. A null version is replied as an
        // empty data string, and any exception is caught by route.
        val version = TapTapOnlineBattle.getVersion()
        return createDataResponse(version ?: "")
    }

    /**
     * Examples: 12 gives 12, "12" gives 12, 12.9 gives 12 because Number.toLong truncates, and
     * "abc" or null give null.
     */
    private fun paramAsLong(value: Any?): Long? {
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    /**
     * Treats the SDK as ready exactly when getVersion returns a non-empty string.
     */
    private fun isBattleReady(): Boolean {
        val version = TapTapOnlineBattle.getVersion()
        return !version.isNullOrEmpty()
    }

    /**
     * Returns false only after the failure has already been delivered to the callback, so callers
     * must stop there and not call the SDK.
     */
    private fun ensureBattleReady(callback: EngineBridgeCallback): Boolean {
        if (isBattleReady()) {
            return true
        }
        emitFailure(callback, ERROR_INIT_FAIL, "TapBattle SDK is not initialized")
        return false
    }

    /**
     * Inline and reified so kotlinx.serialization knows the target type at each call site. Any
     * exception, including a field type mismatch, is logged and turned into null.
     */
    private inline fun <reified T> String.decodeJsonOrNull(): T? = try {
        TapJson.json.decodeFromString<T>(this)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }

    /**
     * Being inline lets handlers leave the lambda early with return@safeExecute. Exceptions become
     * {"success":false,"message":"Error: ..."} built from the exception's message, which is the
     * text "null" when the message is absent.
     */
    private inline fun safeExecute(methodName: String, block: () -> String): String {
        return try {
            block()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Encodes the bridge success result and calls the callback exactly once. If encoding fails,
     * the callback receives the plain text "json convert error" instead of JSON.
     */
    internal fun emitSuccess(callback: EngineBridgeCallback, content: String = "{}") {
        val bridgeResult = generateBridgeSuccessResult(content)
        val json = try {
            TapJson.json.encodeToString(bridgeResult)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        callback.onResult(json ?: "json convert error")
    }

    /**
     * Sends the code and message of an ErrorResponse through the same failure path used for code
     * -2.
     */
    internal fun emitFailure(callback: EngineBridgeCallback, error: ErrorResponse) {
        emitFailure(callback, error.code, error.msg)
    }

    private fun emitFailure(callback: EngineBridgeCallback, code: Int, message: String) {
        // The error first becomes {"errorCode":...,"errorMessage":...} text, which is wrapped by
        // generateBridgeFailureResult. It is then encoded with the same text fallback as
        // emitSuccess.
        val content = generateBridgeFailureResult(buildErrorJson(code, message))
        val json = try {
            TapJson.json.encodeToString(content)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        callback.onResult(json ?: "json convert error")
    }

    internal fun emitEvent(callback: EngineBridgeCallback, event: String, dataJson: String) {
        // Produces content such as {"kind":"event","event":"x","data":{...}} and delivers it as a
        // success. dataJson must be a JSON object text, or JSONObject throws and nothing is sent.
        val content = JSONObject().apply {
            put("kind", "event")
            put("event", event)
            put("data", JSONObject(dataJson))
        }
        emitSuccess(callback, content.toString())
    }

    internal fun emitState(
        callback: EngineBridgeCallback,
        state: String,
        rawCode: Int,
        errorJson: String? = null
    ) {
        // State updates share the success channel with events, and the engine tells them apart by
        // the kind field.
        val content = JSONObject().apply {
            put("kind", "state")
            put("state", state)
            put("rawCode", rawCode)
            // error is added only for a non-empty errorJson, which must then be a JSON object
            // text.
            if (!errorJson.isNullOrEmpty()) {
                put("error", JSONObject(errorJson))
            }
        }
        emitSuccess(callback, content.toString())
    }

    /**
     * For example, code -2 with "TapBattle SDK is not initialized" gives
     * {"errorCode":-2,"errorMessage":"TapBattle SDK is not initialized"}.
     */
    internal fun buildErrorJson(code: Int, message: String): String {
        return JSONObject().apply {
            put("errorCode", code)
            put("errorMessage", message)
        }.toString()
    }

    /**
     * Wraps a string as data, e.g. "x" gives {"success":true,"data":"x"}.
     */
    private fun createDataResponse(value: String): String {
        return JSONObject().apply {
            put("success", true)
            put("data", value)
        }.toString()
    }

    /**
     * A Long is written as its decimal text, so 42L gives "data":"42" rather than a JSON number.
     */
    private fun createDataResponse(value: Long): String {
        return JSONObject().apply {
            put("success", true)
            put("data", value.toString())
        }.toString()
    }

    /**
     * Other Number types stay numeric, so an Int 42 gives "data":42. Overload resolution picks the
     * Long version for Long arguments because it is more specific.
     */
    private fun createDataResponse(value: Number): String {
        return JSONObject().apply {
            put("success", true)
            put("data", value)
        }.toString()
    }

    /**
     * Fixed literal with no data, used by synchronous methods that have nothing to return.
     */
    private fun createSuccessResponse(): String {
        return "{\"success\":true}"
    }

    /**
     * Means only that the request was accepted; the actual result follows through the callback.
     */
    private fun createAsyncResponse(): String {
        return "{\"success\":true,\"async\":true}"
    }

    /**
     * Built by hand, so message goes through escape to keep quotes and backslashes from breaking
     * the JSON, e.g. Unknown method: "x" is written as Unknown method: \"x\".
     */
    private fun createErrorResponse(message: String): String {
        return "{\"success\":false,\"message\":\"${escape(message)}\"}"
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. For example, a"b becomes a\"b; in the other order it would become a\\"b.
     * Control characters become \u escapes, so a newline is written as \u000a.
     */
    private fun escape(value: String): String {
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
    }
}
