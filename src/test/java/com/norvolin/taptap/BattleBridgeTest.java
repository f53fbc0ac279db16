/*
 * Drives TapTapBridge's battle methods as a game script would and checks the signals that
 * GodotHost records. Extra TapOnlineBattleRemote sessions play other players, and
 * TapOnlineBattleRemote.push injects server notifications. Each test starts initialized and
 * connected, with me holding the player id from battle_connected, and tearDown leaves any room and
 * destroys the bridge. host.await removes the first matching signal it finds, so each await
 * consumes one emission, and JSON arguments are parsed with org.json.
 */
package com.norvolin.taptap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online battle as GDScript uses it, with a second player of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BattleBridgeTest {
    private GodotHost host;
    private TapTapBridge bridge;
    /**
     * This session's player id, taken from battle_connected in setUp. Tests compare owner ids,
     * player ids and signal arguments against it.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        // false turns off printing of each recorded signal.
        host = new GodotHost(false);
        bridge = host.bridge;
        bridge.initialize("client-id", "client-token", false);
        // Connecting waits for sdk_initialized because battle calls on an uninitialized bridge
        // fail with code -2, as registerBeforeInitFails shows.
        host.await("sdk_initialized");
        bridge.battleConnect();
        // The player id is the second argument of battle_connected.
        me = (String) host.await("battle_connected")[1];
    }

    @After
    public void tearDown() {
        // Runs even when a test never entered a room. Its result signal is not awaited, so a
        // failed leave does not fail the test.
        bridge.battleLeaveRoom();
        bridge.onMainDestroy();
    }

    /**
     * Creates a room named Arena for at most 3 players with room props {"map":"m1"}, custom status
     * "2" passed as a string, and player props {"hp":9}. It asserts success and returns the room
     * JSON from the signal's second argument, and createRoomHoldsWhatWasGiven checks that these
     * same values come back.
     */
    private JSONObject createRoom(String type) throws Exception {
        bridge.battleCreateRoom("Arena", type, 3, "{\"map\":\"m1\"}", "2", "{\"hp\":9}");
        Object[] created = host.await("battle_room_created");
        assertEquals(true, created[0]);
        return new JSONObject((String) created[1]);
    }

    /**
     * Builds a one-key JSON object string for Session.call. For example, param("roomId", "r1")
     * gives {"roomId":"r1"}.
     */
    private static String param(String key, String value) throws Exception {
        return new JSONObject().put(key, value).toString();
    }

    /**
     * Takes the next battle_action_ok and checks that its first argument names the action, such as
     * "leave" or "kick".
     */
    private void assertActionOk(String action) throws Exception {
        assertEquals(action, host.await("battle_action_ok")[0]);
    }

    /**
     * Connecting again while connected answers with the same id. After battleDisconnect the code
     * is 0 and battleIsConnected turns false, and a fresh connect brings back the same id.
     */
    @Test
    public void connectAndDisconnect() throws Exception {
        assertTrue(bridge.battleIsConnected());
        assertEquals(me, bridge.battleMyPlayerId());
        assertFalse(me.isEmpty());
        bridge.battleConnect();
        assertEquals(me, host.await("battle_connected")[1]);
        bridge.battleDisconnect();
        assertEquals(0, host.await("battle_disconnected")[0]);
        assertFalse(bridge.battleIsConnected());
        bridge.battleConnect();
        assertEquals(me, host.await("battle_connected")[1]);
    }

    /**
     * This second host's bridge was never initialized, so battleRegisterCallback alone must report
     * battle_connect_failed with code -2.
     */
    @Test
    public void registerBeforeInitFails() throws Exception {
        GodotHost other = new GodotHost(false);
        other.bridge.battleRegisterCallback();
        assertEquals(-2, other.await("battle_connect_failed")[0]);
    }

    /**
     * The bridge hands rooms to GDScript under its own key names (max_players, props, owner_id,
     * custom_status). The status sent as the string "2" comes back as the integer 2.
     */
    @Test
    public void createRoomHoldsWhatWasGiven() throws Exception {
        JSONObject room = createRoom("create");
        assertEquals("Arena", room.getString("name"));
        assertEquals("create", room.getString("type"));
        assertEquals(3, room.getInt("max_players"));
        assertEquals("{\"map\":\"m1\"}", room.getString("props"));
        assertEquals(me, room.getString("owner_id"));
        JSONObject player = room.getJSONArray("players").getJSONObject(0);
        assertEquals(2, player.getInt("custom_status"));
        assertEquals("{\"hp\":9}", player.getString("props"));
    }

    /**
     * Three rooms of type paged are created directly, each through a fresh session. The first page
     * (offset 0, limit 2) starts with r0, sets has_more true and returns offset 2 for the next
     * call. The page from offset 2 holds the one remaining room with has_more false, and
     * player_count is 1 because only its creator is in it.
     */
    @Test
    public void roomListPagesThroughTheRoomsOfAType() throws Exception {
        for (int i = 0; i < 3; i++) {
            TapOnlineBattleRemote.openSession().call("createRoom",
                    "{\"roomCfg\":{\"type\":\"paged\",\"maxPlayerCount\":2,\"name\":\"r" + i + "\"}}");
        }
        bridge.battleGetRoomList("paged", 0, 2);
        Object[] first = host.await("battle_room_list");
        assertEquals(true, first[0]);
        JSONObject page = new JSONObject((String) first[1]);
        assertTrue(page.getBoolean("has_more"));
        assertEquals(2, page.getInt("offset"));
        assertEquals("r0", page.getJSONArray("rooms").getJSONObject(0).getString("name"));
        bridge.battleGetRoomList("paged", 2, 2);
        page = new JSONObject((String) host.await("battle_room_list")[1]);
        assertFalse(page.getBoolean("has_more"));
        assertEquals(1, page.getJSONArray("rooms").length());
        assertEquals(1, page.getJSONArray("rooms").getJSONObject(0).getInt("player_count"));
    }

    /**
     * A rival session owns a two-player room. Joining it puts me second in players with custom
     * status 4, and the rival's inbox gets playerEntered. Joining room-none then fails, with
     * ERROR_NO_SUCH_ROOM in the code field of the second argument.
     */
    @Test
    public void joinRoomEntersAnotherPlayersRoomAndFailsForAnUnknownOne() throws Exception {
        TapOnlineBattleRemote.Session rival = TapOnlineBattleRemote.openSession();
        String roomId = new JSONObject(rival.call("createRoom", "{\"roomCfg\":{\"maxPlayerCount\":2}}")).getString("id");
        bridge.battleJoinRoom(roomId, "4", "{}");
        Object[] joined = host.await("battle_room_joined");
        assertEquals(true, joined[0]);
        JSONArray players = new JSONObject((String) joined[1]).getJSONArray("players");
        assertEquals(me, players.getJSONObject(1).getString("id"));
        assertEquals(4, players.getJSONObject(1).getInt("custom_status"));
        assertTrue(rival.getInbox().get(0).startsWith("playerEntered"));
        bridge.battleJoinRoom("room-none", "0", "");
        joined = host.await("battle_room_joined");
        assertEquals(false, joined[0]);
        assertEquals(TapOnlineBattleRemote.ERROR_NO_SUCH_ROOM, new JSONObject((String) joined[1]).getInt("code"));
    }

    /**
     * Joining the room the player already owns still succeeds and also yields battle_room_updated
     * and battle_room_players. The player keeps custom status 2 from creation, not the 7 passed to
     * the join.
     */
    @Test
    public void joiningTheRoomThePlayerIsInGivesTheRoomAsItIs() throws Exception {
        String roomId = createRoom("again").getString("id");
        bridge.battleJoinRoom(roomId, "7", "{\"new\":1}");
        JSONObject refreshed = new JSONObject((String) host.await("battle_room_updated")[1]);
        assertEquals(roomId, refreshed.getString("room_id"));
        JSONArray players = new JSONArray((String) host.await("battle_room_players")[0]);
        assertEquals(2, players.getJSONObject(0).getInt("custom_status"));
        Object[] joined = host.await("battle_room_joined");
        assertEquals(true, joined[0]);
        assertEquals(roomId, new JSONObject((String) joined[1]).getString("id"));
    }

    /**
     * The first leave gives battle_action_ok "leave" and battle_room_left(true, "ok"). A second
     * leave reports false with the message "not in room".
     */
    @Test
    public void leaveRoomLeavesAndFailsOutsideARoom() throws Exception {
        createRoom("leave");
        bridge.battleLeaveRoom();
        assertActionOk("leave");
        assertArrayEquals(new Object[]{true, "ok"}, host.await("battle_room_left"));
        bridge.battleLeaveRoom();
        Object[] left = host.await("battle_room_left");
        assertEquals(false, left[0]);
        assertEquals("not in room", new JSONObject((String) left[1]).getString("message"));
    }

    /**
     * After a second session joins, fetching gives battle_room_updated with the room's name and
     * battle_room_players listing both players.
     */
    @Test
    public void fetchRoomInfoGivesTheFullRoomAndItsPlayers() throws Exception {
        String roomId = createRoom("fetch").getString("id");
        TapOnlineBattleRemote.openSession().call("joinRoom", param("roomId", roomId));
        bridge.battleFetchRoomInfo();
        Object[] updated = host.await("battle_room_updated");
        assertEquals(true, updated[0]);
        assertEquals("Arena", new JSONObject((String) updated[1]).getString("name"));
        assertEquals(2, new JSONArray((String) host.await("battle_room_players")[0]).length());
    }

    /**
     * The receivers string " ," plus the rival's id holds a blank entry and a space. The message
     * still reaches the rival and not the bystander in the same room, and the rival's own message
     * arrives as battle_custom_message with its id and text.
     */
    @Test
    public void customMessagesReachTheirReceivers() throws Exception {
        String roomId = createRoom("chat").getString("id");
        TapOnlineBattleRemote.Session rival = TapOnlineBattleRemote.openSession();
        TapOnlineBattleRemote.Session bystander = TapOnlineBattleRemote.openSession();
        rival.call("joinRoom", param("roomId", roomId));
        bystander.call("joinRoom", param("roomId", roomId));
        bridge.battleSendMessage("psst", 1, " ," + rival.getPlayerId());
        assertActionOk("message");
        assertTrue(rival.getInbox().toString().contains("psst"));
        assertFalse(bystander.getInbox().toString().contains("psst"));
        rival.call("sendCustomMessage", param("msg", "hello"));
        assertArrayEquals(new Object[]{rival.getPlayerId(), "hello"}, host.await("battle_custom_message"));
    }

    /**
     * Each update gives its action ok, then echoes the change for me: the status as an int and the
     * props as the raw string. The other player in the room sees playerCustomPropertiesChanged.
     */
    @Test
    public void playerStatusAndPropertiesReachTheRoom() throws Exception {
        String roomId = createRoom("status").getString("id");
        TapOnlineBattleRemote.Session rival = TapOnlineBattleRemote.openSession();
        rival.call("joinRoom", param("roomId", roomId));
        bridge.battleUpdatePlayerStatus(5);
        assertActionOk("status");
        assertArrayEquals(new Object[]{me, 5}, host.await("battle_player_status"));
        bridge.battleUpdatePlayerProps("{\"hat\":1}");
        assertActionOk("props");
        assertArrayEquals(new Object[]{me, "{\"hat\":1}"}, host.await("battle_player_props"));
        assertTrue(rival.getInbox().toString().contains("playerCustomPropertiesChanged"));
    }

    /**
     * One room update yields two battle_room_updated signals. The first is the full room with its
     * id and new name, the second a partial one carrying props and no players key.
     */
    @Test
    public void roomPropertiesChangeAndTheRoomIsRefreshed() throws Exception {
        String roomId = createRoom("props").getString("id");
        bridge.battleUpdateRoomProps("Arena 2", "{\"map\":\"m2\"}");
        assertActionOk("room_props");
        JSONObject full = new JSONObject((String) host.await("battle_room_updated")[1]);
        assertEquals("Arena 2", full.getString("name"));
        assertEquals(roomId, full.getString("id"));
        JSONObject partial = new JSONObject((String) host.await("battle_room_updated")[1]);
        assertEquals("{\"map\":\"m2\"}", partial.getString("props"));
        assertFalse(partial.has("players"));
    }

    /**
     * As owner, the kick succeeds, reports the room and the rival, and reaches the rival's inbox.
     * Kicking the same player again fails with ERROR_NO_SUCH_PLAYER. After joining the rival's own
     * room, where the rival is owner, the kick fails with ERROR_NOT_OWNER under action "kick".
     */
    @Test
    public void onlyTheOwnerKicksAPlayerOfTheRoom() throws Exception {
        String roomId = createRoom("kick").getString("id");
        TapOnlineBattleRemote.Session rival = TapOnlineBattleRemote.openSession();
        rival.call("joinRoom", param("roomId", roomId));
        bridge.battleKickPlayer(rival.getPlayerId());
        assertActionOk("kick");
        assertArrayEquals(new Object[]{roomId, rival.getPlayerId()}, host.await("battle_player_kicked"));
        assertTrue(rival.getInbox().toString().contains("playerKicked"));
        bridge.battleKickPlayer(rival.getPlayerId());
        assertEquals(TapOnlineBattleRemote.ERROR_NO_SUCH_PLAYER, host.await("battle_action_failed")[1]);
        String otherRoom = new JSONObject(rival.call("createRoom", "{\"roomCfg\":{\"maxPlayerCount\":2}}")).getString("id");
        bridge.battleJoinRoom(otherRoom, "0", "");
        host.await("battle_room_joined");
        bridge.battleKickPlayer(rival.getPlayerId());
        Object[] failed = host.await("battle_action_failed");
        assertEquals("kick", failed[0]);
        assertEquals(TapOnlineBattleRemote.ERROR_NOT_OWNER, failed[1]);
    }

    /**
     * Start reports the room and a seed. The player's own input comes back in battle_frames tagged
     * with me. A pushed frame with no inputs produces no battle_frames, and stop reports the room,
     * the frame_sync_id given at start, and reason 0.
     */
    @Test
    public void frameSyncCarriesTheInputsAndDropsEmptyFrames() throws Exception {
        String roomId = createRoom("frames").getString("id");
        bridge.battleStartFrameSync();
        assertActionOk("start_frame");
        JSONObject started = new JSONObject((String) host.await("battle_frame_sync_started")[0]);
        assertEquals(roomId, started.getJSONObject("room").getString("id"));
        assertTrue(started.has("seed"));
        bridge.battleSendFrameInput("{\"jump\":true}");
        JSONObject input = new JSONObject((String) host.await("battle_frames")[0]).getJSONArray("inputs").getJSONObject(0);
        assertEquals(me, input.getString("player_id"));
        assertEquals("{\"jump\":true}", input.getString("data"));
        TapOnlineBattleRemote.push("frameReceived", "{\"id\":9,\"inputs\":[]}");
        // has does not wait. It idles the main looper once and sees only signals emitted by then.
        assertFalse(host.has("battle_frames"));
        bridge.battleStopFrameSync();
        assertActionOk("stop_frame");
        assertArrayEquals(new Object[]{roomId, started.getInt("frame_sync_id"), 0}, host.await("battle_frame_sync_stopped"));
    }

    /**
     * The rival's join gives battle_player_entered with the room id and the player JSON. Its leave
     * gives battle_player_left(room, me as owner, rival), and a session going offline gives its id
     * as the third argument of battle_player_offline. The pushed battleServiceError and
     * disconnected (4001, "server closed") reach GDScript, and the pushed disconnect leaves
     * battleIsConnected false.
     */
    @Test
    public void otherPlayersAndServerEventsReachGdscript() throws Exception {
        String roomId = createRoom("events").getString("id");
        TapOnlineBattleRemote.Session rival = TapOnlineBattleRemote.openSession();
        TapOnlineBattleRemote.Session flaky = TapOnlineBattleRemote.openSession();
        rival.call("joinRoom", param("roomId", roomId));
        Object[] entered = host.await("battle_player_entered");
        assertEquals(roomId, entered[0]);
        assertEquals(rival.getPlayerId(), new JSONObject((String) entered[1]).getString("id"));
        rival.call("leaveRoom");
        assertArrayEquals(new Object[]{roomId, me, rival.getPlayerId()}, host.await("battle_player_left"));
        flaky.call("joinRoom", param("roomId", roomId));
        flaky.goOffline();
        assertEquals(flaky.getPlayerId(), host.await("battle_player_offline")[2]);
        TapOnlineBattleRemote.push("battleServiceError", "{}");
        host.await("battle_service_error");
        TapOnlineBattleRemote.push("disconnected", "{\"code\":4001,\"msg\":\"server closed\"}");
        assertArrayEquals(new Object[]{4001, "server closed"}, host.await("battle_disconnected"));
        assertFalse(bridge.battleIsConnected());
    }
}
