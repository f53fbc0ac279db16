/*
 * Turns each battle call into a method name and a JSON params string for
 * TapOnlineBattleRemote.request, then matches each reply to its caller by request id. The object's
 * init runs on first access and installs it as the remote's receiver, so onResponse and
 * onNotification are reached only once something has touched BattleManager. send puts an Answer
 * into pending before the request goes out, and onResponse removes it, so each Answer runs at most
 * once. Replies for listeners are decoded with TapJson into model classes, while notification
 * fields are read one by one from a JSONObject.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.ConnectListener
import com.taptap.sdk.battle.CreateRoomListener
import com.taptap.sdk.battle.DisconnectListener
import com.taptap.sdk.battle.GetRoomListListener
import com.taptap.sdk.battle.JoinRoomListener
import com.taptap.sdk.battle.KickRoomPlayerListener
import com.taptap.sdk.battle.LeaveRoomListener
import com.taptap.sdk.battle.MatchRoomListener
import com.taptap.sdk.battle.SendCustomMessageListener
import com.taptap.sdk.battle.SendFrameInputListener
import com.taptap.sdk.battle.StartFrameSyncListener
import com.taptap.sdk.battle.StopFrameSyncListener
import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.UpdatePlayerCustomPropertiesListener
import com.taptap.sdk.battle.UpdatePlayerCustomStatusListener
import com.taptap.sdk.battle.UpdateRoomPropertiesListener
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.battle.model.SignInRequest
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends each request to the native side under its own id and answers the listener handed in with it; a
 * request without a listener has its answer dropped. Notifications go to every registered callback.
 */
internal object BattleManager : TapOnlineBattleRemote.Receiver {

  /**
   * The success handler gets the reply's data string undecoded, and each public method decides how
   * to read it. The failure handler gets the data already decoded by onResponse as an
   * ErrorResponse.
   */
  private class Answer(val onSuccess: (String) -> Unit, val onFailure: (ErrorResponse) -> Unit)

  /**
   * Because it copies on write, onNotification can iterate while a callback registers or
   * unregisters during dispatch. The loop keeps the snapshot it had when forEach began.
   */
  private val callbacks = CopyOnWriteArrayList<TapOnlineBattleCallback>()
  /**
   * Keyed by request id. Entries leave only through onResponse or clearListeners, so a request
   * whose reply never arrives keeps its Answer here.
   */
  private val pending = ConcurrentHashMap<Int, Answer>()
  /**
   * incrementAndGet gives 1 to the first request, 2 to the next, and so on, with no repeats across
   * threads. Past Int.MAX_VALUE it wraps to negative ids.
   */
  private val nextRequestId = AtomicInteger()

  /**
   * Runs once, when the object is first accessed and before any of its methods, so the receiver is
   * in place before the first send.
   */
  init {
    TapOnlineBattleRemote.setReceiver(this)
  }

  /**
   * Signs in with the client id and token from the kit's SDK options. The success handler parses
   * the reply and reads playerId with getString, so the reply must carry it as a string.
   */
  fun connect(listener: ConnectListener?) {
    val options = TapTapKit.getSdkOptions()
    send("connect", TapJson.json.encodeToString(SignInRequest(options.clientId, options.clientToken)),
        listener?.let { Answer({ data -> it.onSuccess(JSONObject(data).getString("playerId")) }, it::onFailure) })
  }

  /**
   * Calls without parameters send the literal "{}". The reply data is ignored, so the listener
   * learns only that the code was 0.
   */
  fun disconnect(listener: DisconnectListener?) =
      send("disconnect", "{}", listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  /**
   * The config is serialized whole by TapJson. decode's type parameter is inferred from
   * onSuccess's parameter type, which here is RoomInfo.
   */
  fun createRoom(config: CreateRoomConfig, listener: CreateRoomListener?) =
      send("createRoom", TapJson.json.encodeToString(config),
          listener?.let { Answer({ data -> it.onSuccess(decode(data)) }, it::onFailure) })

  fun matchRoom(config: MatchRoomConfig, listener: MatchRoomListener?) =
      send("matchRoom", TapJson.json.encodeToString(config),
          listener?.let { Answer({ data -> it.onSuccess(decode(data)) }, it::onFailure) })

  /**
   * Params are built with org.json rather than a serializable class. For example, roomType
   * "paged", offset 0 and limit 2 become an object with those three keys, and send turns it into a
   * string with toString.
   */
  fun getRoomList(roomType: String, offset: Int, limit: Int, listener: GetRoomListListener?) =
      send("getRoomList", JSONObject().put("roomType", roomType).put("offset", offset).put("limit", limit),
          listener?.let { Answer({ data -> it.onSuccess(decode(data)) }, it::onFailure) })

  /**
   * The serialized player config is reparsed into a JSONObject so that it nests under playerCfg as
   * an object; putting the encoded string directly would nest it as a quoted string.
   */
  fun joinRoom(roomId: String, playerConfig: PlayerConfig, listener: JoinRoomListener?) =
      send("joinRoom",
          JSONObject().put("roomId", roomId).put("playerCfg", JSONObject(TapJson.json.encodeToString(playerConfig))),
          listener?.let { Answer({ data -> it.onSuccess(decode(data)) }, it::onFailure) })

  fun leaveRoom(listener: LeaveRoomListener?) =
      send("leaveRoom", "{}", listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  fun updatePlayerCustomStatus(status: Int, listener: UpdatePlayerCustomStatusListener?) =
      send("updatePlayerCustomStatus", JSONObject().put("status", status),
          listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  fun updatePlayerCustomProperties(properties: String, listener: UpdatePlayerCustomPropertiesListener?) =
      send("updatePlayerCustomProperties", JSONObject().put("properties", properties),
          listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  fun updateRoomProperties(roomName: String, properties: String, listener: UpdateRoomPropertiesListener?) =
      send("updateRoomProperties", JSONObject().put("name", roomName).put("customProperties", properties),
          listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  fun startFrameSync(listener: StartFrameSyncListener?) =
      send("startFrameSync", "{}", listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  fun sendFrameInput(data: String, listener: SendFrameInputListener?) =
      send("sendFrameInput", JSONObject().put("data", data),
          listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  fun stopFrameSync(listener: StopFrameSyncListener?) =
      send("stopFrameSync", "{}", listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  fun kickRoomPlayer(playerID: String, listener: KickRoomPlayerListener?) =
      send("kickRoomPlayer", JSONObject().put("playerId", playerID),
          listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  /**
   * receivers becomes a JSON array of player ids, and an empty list is sent as []. type is passed
   * through as a plain number.
   */
  fun sendCustomMessage(msg: String, type: Int, receivers: List<String>, listener: SendCustomMessageListener?) =
      send("sendCustomMessage",
          JSONObject().put("msg", msg).put("type", type).put("receivers", JSONArray(receivers)),
          listener?.let { Answer({ _ -> it.onSuccess() }, it::onFailure) })

  /**
   * addIfAbsent keeps at most one entry per equal callback, so registering the same one twice does
   * not deliver every notification twice.
   */
  fun registerBattleNotificationListener(listener: TapOnlineBattleCallback) {
    callbacks.addIfAbsent(listener)
  }

  /**
   * Removes by equals. Removing a callback that was never registered changes nothing.
   */
  fun unregisterBattleNotificationListener(listener: TapOnlineBattleCallback) {
    callbacks.remove(listener)
  }

  /**
   * Also drops the pending answers. Replies to requests already sent then find no entry in
   * onResponse and are discarded without calling their listeners.
   */
  fun clearListeners() {
    callbacks.clear()
    pending.clear()
  }

  /**
   * remove looks up and deletes in one atomic step, so an unknown id, a repeated reply, or a reply
   * to a request sent without a listener returns here. Code 0 passes the raw data to onSuccess.
   * Any other code, negative included, decodes the data as an ErrorResponse, so that data must be
   * JSON that fits ErrorResponse or decode throws to whoever delivered the reply.
   */
  override fun onResponse(requestId: Int, code: Int, data: String) {
    val answer = pending.remove(requestId) ?: return
    if (code == 0) answer.onSuccess(data) else answer.onFailure(decode(data))
  }

  /**
   * Parses data once, then dispatches the event to each callback in registration order. The whole
   * loop sits in one try block, so an exception thrown by one callback, or a payload that fails to
   * decode, stops delivery to the callbacks after it and is only logged. An unknown event name is
   * logged once per registered callback, and not at all when none is registered.
   */
  override fun onNotification(event: String, data: String) {
    try {
      val d = JSONObject(data)
      callbacks.forEach {
        // optString and optInt give "" and 0 for absent keys. For example, playerLeft with
        // {"roomId":"r1"} calls onPlayerLeft("r1", "", ""). playerEntered instead uses
        // getJSONObject and throws when playerInfo is missing. frameSyncStarted and frameReceived
        // decode the whole payload into FrameSyncInfo and FrameData.
        when (event) {
          "playerEntered" ->
              it.onPlayerEntered(d.optString("roomId"), decode(d.getJSONObject("playerInfo").toString()))
          "playerLeft" -> it.onPlayerLeft(d.optString("roomId"), d.optString("roomOwnerId"), d.optString("playerId"))
          "playerOffline" ->
              it.onPlayerOffline(d.optString("roomId"), d.optString("roomOwnerId"), d.optString("playerId"))
          "playerCustomStatusChanged" -> it.onPlayerCustomStatusChanged(d.optString("playerId"), d.optInt("status"))
          "playerCustomPropertiesChanged" ->
              it.onPlayerCustomPropertiesChanged(d.optString("playerId"), d.optString("properties"))
          "roomPropertiesChanged" ->
              it.onRoomPropertiesChanged(d.optString("id"), d.optString("name"), d.optString("customProperties"))
          "frameSyncStarted" -> it.onFrameSyncStarted(decode(data))
          "frameReceived" -> it.onFrameReceived(decode(data))
          "frameSyncStopped" ->
              it.onFrameSyncStopped(d.optString("roomId"), d.optInt("frameSyncId"), d.optInt("reason"))
          "battleServiceError" -> it.onBattleServiceError()
          "disconnected" -> it.onDisconnected(d.optInt("code"), d.optString("msg"))
          "playerKicked" -> it.onPlayerKicked(d.optString("roomId"), d.optString("playerId"))
          "customMessageReceived" -> it.onCustomMessageReceived(d.optString("playerId"), d.optString("msg"))
          else -> logError("Unknown battle notification: $event")
        }
      }
    } catch (e: Exception) {
      // Catching here keeps a malformed notification or a throwing callback from propagating back
      // to the caller of onNotification.
      logError("Battle notification $event failed", e)
    }
  }

  /**
   * The Answer is stored before request is made, so a reply delivered during request, on this
   * thread or another, already finds it. params is either a ready JSON string or a JSONObject, and
   * both reach the remote through toString.
   */
  private fun send(method: String, params: Any, answer: Answer?) {
    val requestId = nextRequestId.incrementAndGet()
    answer?.let { pending[requestId] = it }
    TapOnlineBattleRemote.request(requestId, method, params.toString())
  }

  /**
   * reified lets each call site choose the target type from the expected result. How unknown or
   * missing fields are handled depends on TapJson.json's configuration.
   */
  private inline fun <reified T> decode(data: String): T = TapJson.json.decodeFromString<T>(data)
}
