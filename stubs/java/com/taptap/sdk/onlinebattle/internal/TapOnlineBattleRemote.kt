// Stand-in for the online battle native part and its game server (plain stand-in; the native library it
// would wrap is the empty stubs/native/onlinebattle_sdk.c). It holds rooms and player sessions in memory and
// answers each request of the SDK's own session through the Receiver; notifications go to the room's members.
// openSession() gives a second player of the server's own, for tests; push() sends the SDK's session a server
// notification as it is. Random number generators are seeded per id.
package com.taptap.sdk.onlinebattle.internal

import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

object TapOnlineBattleRemote {
    const val ERROR_BAD_REQUEST = 1000
    const val ERROR_NOT_CONNECTED = 1001
    const val ERROR_NO_SUCH_ROOM = 1002
    const val ERROR_ROOM_FULL = 1003
    const val ERROR_NOT_IN_ROOM = 1004
    const val ERROR_NOT_OWNER = 1005
    const val ERROR_NO_SUCH_PLAYER = 1006

    /** How the SDK side gets answers (code 0 with the data, else an error {"code","msg"}) and notifications. */
    interface Receiver {
        fun onResponse(requestId: Int, code: Int, data: String)

        fun onNotification(event: String, data: String)
    }

    private class ServerError(val code: Int, message: String) : Exception(message)

    internal class Room(val id: String, cfg: JSONObject, var ownerId: String) {
        var name = cfg.optString("name")
        val type = cfg.optString("type")
        var customProperties = cfg.optString("customProperties")
        val maxPlayerCount = cfg.optInt("maxPlayerCount")
        val matchParams = cfg.optJSONObject("matchParams")?.toString() ?: "{}"
        val createTime = System.currentTimeMillis().toString()
        var status = 0
        var frameSyncId = 0
        var frameId = 0
        val players = mutableListOf<Session>()

        fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("type", type)
            .put("ownerId", ownerId).put("status", status).put("customProperties", customProperties)
            .put("maxPlayerCount", maxPlayerCount).put("createTime", createTime)
            .put("players", JSONArray(players.map { it.toJson() }))
    }

    /** A player's connection; only the SDK's own session has a receiver, the others keep an inbox. */
    class Session internal constructor(private val sdk: Boolean) {
        var playerId = ""
            internal set
        internal var connected = false
        internal var room: Room? = null
        internal var customStatus = 0
        internal var customProperties = ""
        val inbox = CopyOnWriteArrayList<String>()

        internal fun toJson(): JSONObject = JSONObject().put("id", playerId).put("status", 0)
            .put("customStatus", customStatus).put("customProperties", customProperties)

        internal fun deliver(event: String, data: String) {
            if (sdk) receiver?.onNotification(event, data) else inbox.add("$event $data")
        }

        /** Sends a request as this player; returns the answer, or the error as {"code","msg"}. */
        @JvmOverloads
        fun call(method: String, params: String = "{}"): String = handle(this, method, params).second.also { flush() }

        /** The connection drops: the player is out of its room, whose members see it go offline. */
        fun goOffline() {
            synchronized(TapOnlineBattleRemote) {
                connected = false
                room?.let { notifyRoom(it, this, "playerOffline", left(it, this)) }
            }
            flush()
        }
    }

    @Volatile
    private var receiver: Receiver? = null
    private var sdkSession = Session(true)
    private var nextId = 0
    private val rooms = LinkedHashMap<String, Room>()
    private val outbox = ConcurrentLinkedQueue<Pair<Session, Pair<String, String>>>()
    private val generators = ConcurrentHashMap<Long, Random>()
    private val nextGenerator = AtomicLong()

    /** Takes the SDK's config JSON: 0 when it parses, -1 when not. */
    fun initialize(configJson: String): Int = try {
        JSONObject(configJson)
        0
    } catch (e: Exception) {
        -1
    }

    @Synchronized
    fun finalize() {
        rooms.clear()
        sdkSession = Session(true)
    }

    fun version(): String = "1.0.0-standin"

    fun gitCommit(): String = "0000000000000000000000000000000000000000"

    /** The stand-in writes no log of its own. */
    fun setLogLevel(level: Int, logToConsole: Int) {
    }

    fun newRandomNumberGenerator(seed: Int): Long =
        nextGenerator.incrementAndGet().also { generators[it] = Random(seed.toLong()) }

    fun randomInt(objID: Long): Int = generators[objID]?.nextInt() ?: 0

    fun freeRandomNumberGenerator(objID: Long) {
        generators.remove(objID)
    }

    fun setReceiver(receiver: Receiver?) {
        this.receiver = receiver
    }

    /** A request of the SDK's own session; the answer comes back through the receiver. */
    fun request(requestId: Int, method: String, params: String) {
        // The whole request runs on the caller's thread under this object's lock, so onResponse
        // fires before request returns and flush then delivers the queued notifications on that
        // same thread, whereas the network service answers and notifies later, from its own
        // connection.
        val (code, data) = handle(sdkSession, method, params)
        receiver?.onResponse(requestId, code, data)
        flush()
    }

    /** A second player of the server's own, already connected. */
    @JvmStatic
    fun openSession(): Session = Session(false).also { it.call("connect") }

    /** Sends the SDK's session a notification as the server would. */
    @JvmStatic
    fun push(event: String, data: String) = sdkSession.deliver(event, data)

    @Synchronized
    private fun handle(s: Session, method: String, paramsJson: String): Pair<Int, String> = try {
        val p = JSONObject(paramsJson.ifEmpty { "{}" })
        if (method != "connect" && !s.connected) throw ServerError(ERROR_NOT_CONNECTED, "not connected")
        0 to answer(s, method, p).toString()
    } catch (e: ServerError) {
        e.code to JSONObject().put("code", e.code).put("msg", e.message).toString()
    } catch (e: Exception) {
        ERROR_BAD_REQUEST to JSONObject().put("code", ERROR_BAD_REQUEST).put("msg", e.toString()).toString()
    }

    private fun answer(s: Session, method: String, p: JSONObject): Any = when (method) {
        "connect" -> {
            if (s.playerId.isEmpty()) s.playerId = "player-${++nextId}"
            s.connected = true
            JSONObject().put("playerId", s.playerId)
        }
        "disconnect" -> {
            s.room?.let { notifyRoom(it, s, "playerLeft", left(it, s)) }
            s.connected = false
            JSONObject()
        }
        "createRoom" -> enter(s, Room("room-${++nextId}", p.optJSONObject("roomCfg") ?: JSONObject(), s.playerId),
            p.optJSONObject("playerCfg"))
        "matchRoom" -> {
            val wanted = Room("room-${++nextId}", p.optJSONObject("roomCfg") ?: JSONObject(), s.playerId)
            val found = rooms.values.firstOrNull {
                it.type == wanted.type && it.matchParams == wanted.matchParams && it.status == 0 &&
                    it.players.size < it.maxPlayerCount && it !== s.room
            }
            enter(s, found ?: wanted, p.optJSONObject("playerCfg"))
        }
        "getRoomList" -> {
            val all = rooms.values.filter { it.type == p.optString("roomType") }
            val offset = p.optInt("offset").coerceIn(0, all.size)
            val page = all.drop(offset).take(p.optInt("limit", 20).coerceAtLeast(0))
            JSONObject().put("offset", offset + page.size).put("hasMore", offset + page.size < all.size)
                .put("rooms", JSONArray(page.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("type", it.type)
                        .put("customProperties", it.customProperties).put("maxPlayerCount", it.maxPlayerCount)
                        .put("playerCount", it.players.size).put("createTime", it.createTime)
                }))
        }
        "joinRoom" -> {
            val room = rooms[p.optString("roomId")] ?: throw ServerError(ERROR_NO_SUCH_ROOM, "no such room")
            if (room === s.room) room.toJson() else enter(s, room, p.optJSONObject("playerCfg"))
        }
        "leaveRoom" -> {
            val room = roomOf(s)
            notifyRoom(room, s, "playerLeft", left(room, s))
            JSONObject()
        }
        "updatePlayerCustomStatus" -> {
            s.customStatus = p.optInt("status")
            notifyRoom(roomOf(s), null, "playerCustomStatusChanged",
                JSONObject().put("playerId", s.playerId).put("status", s.customStatus))
        }
        "updatePlayerCustomProperties" -> {
            s.customProperties = p.optString("properties")
            notifyRoom(roomOf(s), null, "playerCustomPropertiesChanged",
                JSONObject().put("playerId", s.playerId).put("properties", s.customProperties))
        }
        "updateRoomProperties" -> {
            val room = ownedRoom(s)
            p.optString("name").takeIf { it.isNotEmpty() }?.let { room.name = it }
            p.optString("customProperties").takeIf { it.isNotEmpty() }?.let { room.customProperties = it }
            notifyRoom(room, null, "roomPropertiesChanged",
                JSONObject().put("id", room.id).put("name", room.name).put("customProperties", room.customProperties))
        }
        "kickRoomPlayer" -> {
            val room = ownedRoom(s)
            val target = room.players.firstOrNull { it.playerId == p.optString("playerId") }
                ?: throw ServerError(ERROR_NO_SUCH_PLAYER, "no such player")
            val event = JSONObject().put("roomId", room.id).put("playerId", target.playerId)
            notifyRoom(room, null, "playerKicked", event)
            left(room, target)
            JSONObject()
        }
        "startFrameSync" -> {
            val room = roomOf(s)
            room.status = 1
            room.frameId = 0
            notifyRoom(room, null, "frameSyncStarted", JSONObject().put("roomInfo", room.toJson())
                .put("frameSyncId", ++room.frameSyncId).put("seed", Random().nextInt())
                .put("serverTms", System.currentTimeMillis().toString()))
        }
        "sendFrameInput" -> {
            val room = roomOf(s)
            val input = JSONObject().put("playerId", s.playerId).put("data", p.optString("data"))
                .put("serverTms", System.currentTimeMillis().toString())
            notifyRoom(room, null, "frameReceived",
                JSONObject().put("id", ++room.frameId).put("inputs", JSONArray().put(input)))
        }
        "stopFrameSync" -> {
            val room = roomOf(s)
            room.status = 0
            notifyRoom(room, null, "frameSyncStopped",
                JSONObject().put("roomId", room.id).put("frameSyncId", room.frameSyncId).put("reason", 0))
        }
        "sendCustomMessage" -> {
            val room = roomOf(s)
            val ids = p.optJSONArray("receivers")?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()
            val event = JSONObject().put("playerId", s.playerId).put("msg", p.optString("msg")).toString()
            room.players.filter { if (ids.isEmpty()) it !== s else it.playerId in ids }
                .forEach { outbox.add(it to ("customMessageReceived" to event)) }
            JSONObject()
        }
        else -> throw ServerError(ERROR_BAD_REQUEST, "unknown method: $method")
    }

    private fun roomOf(s: Session): Room = s.room ?: throw ServerError(ERROR_NOT_IN_ROOM, "not in room")

    private fun ownedRoom(s: Session): Room =
        roomOf(s).also { if (it.ownerId != s.playerId) throw ServerError(ERROR_NOT_OWNER, "not the room owner") }

    /** Puts the player in the room (leaving the one it was in) and answers the room. */
    private fun enter(s: Session, room: Room, playerCfg: JSONObject?): JSONObject {
        if (room.id in rooms && room.players.size >= room.maxPlayerCount) throw ServerError(ERROR_ROOM_FULL, "room full")
        s.room?.let { notifyRoom(it, s, "playerLeft", left(it, s)) }
        s.customStatus = playerCfg?.optInt("customStatus") ?: 0
        s.customProperties = playerCfg?.optString("customProperties") ?: ""
        rooms[room.id] = room
        notifyRoom(room, null, "playerEntered", JSONObject().put("roomId", room.id).put("playerInfo", s.toJson()))
        room.players.add(s)
        s.room = room
        return room.toJson()
    }

    /** Takes the player out of the room, hands on the ownership, and gives the leave event's data. */
    private fun left(room: Room, s: Session): JSONObject {
        room.players.remove(s)
        s.room = null
        if (room.players.isEmpty()) rooms.remove(room.id)
        if (room.ownerId == s.playerId) room.ownerId = room.players.firstOrNull()?.playerId ?: ""
        return JSONObject().put("roomId", room.id).put("roomOwnerId", room.ownerId).put("playerId", s.playerId)
    }

    /** Queues the event for each member but the one left out; it is sent once the answer is. */
    private fun notifyRoom(room: Room, except: Session?, event: String, data: JSONObject): JSONObject {
        room.players.filter { it !== except }.forEach { outbox.add(it to (event to data.toString())) }
        return JSONObject()
    }

    private fun flush() {
        while (true) {
            val (session, event) = outbox.poll() ?: return
            session.deliver(event.first, event.second)
        }
    }
}
