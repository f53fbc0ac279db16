/*
 * Runs one script-like session through the bridge's areas in order: initialization, login and
 * compliance, cloud archives, leaderboard, online battle against a second session, then compliance
 * exit and logout. Each call is followed by expect on the signal it should raise. expect is
 * GodotHost.await, so the run fails with an AssertionError as soon as a signal does not arrive.
 * The printing host writes every signal to standard output, and show writes direct return values
 * next to them.
 */
package com.norvolin.taptap;

import com.taptap.sdk.battle.TapTapOnlineBattle;
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the Godot plugin: does the engine's part (an Activity, a Godot, the real TapTapBridge, a handler
 * printing every declared signal) and calls the plugin's methods in the order a game script would.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    private GodotHost host;
    private TapTapBridge game;

    /**
     * Waits for the named signal and returns its arguments.
     */
    private Object[] expect(String signal) throws InterruptedException {
        return host.await(signal);
    }

    private static void show(String call, Object result) {
        System.out.println("  " + call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        host = new GodotHost(true);
        game = host.bridge;

        // The first initialize passes an empty token, and the second passes the real one. Each is
        // followed by its own sdk_initialized.
        game.initialize("my-client-id", "", true);
        expect("sdk_initialized");
        game.initialize("my-client-id", "my-client-token", true);
        expect("sdk_initialized");
        show("isInitialized()", game.isInitialized());
        show("TapTapOnlineBattle.getVersion()", TapTapOnlineBattle.getVersion());

        game.login();
        String openId = (String) expect("login_succeeded")[0];
        show("getCurrentAccountJson()", game.getCurrentAccountJson());
        game.startCompliance(openId);
        expect("compliance_result");

        File save = new File(host.activity.getFilesDir(), "slot1.sav");
        Files.write(save.toPath(), "level=3;gold=120".getBytes(StandardCharsets.UTF_8));
        // Uploads the file as slot1 with a title, a JSON summary and 600. The later upload to the
        // same slot uses an empty summary and 660.
        game.cloudUpload(save.getPath(), "slot1", "Level 3", "{\"hero\":\"knight\"}", 600);
        expect("cloud_uploaded");
        game.cloudListArchives();
        expect("cloud_archives");
        game.cloudUpload(save.getPath(), "slot1", "Level 3 again", "", 660);
        expect("cloud_uploaded");
        File copy = new File(host.activity.getCacheDir(), "restore/slot1.sav");
        game.cloudDownload(copy.getPath(), "slot1");
        expect("cloud_downloaded");
        show("downloaded bytes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // slot9 was never uploaded, so this download is expected to end in cloud_failed instead of
        // cloud_downloaded.
        game.cloudDownload(copy.getPath(), "slot9");
        expect("cloud_failed");
        game.cloudDelete("slot1");
        expect("cloud_deleted");
        game.cloudListArchives();
        expect("cloud_archives");

        game.submitLeaderboardScore("weekly_score", 4200);
        expect("score_result");
        game.openLeaderboard("weekly_score", "");
        expect("board_opened");

        game.battleRegisterCallback();
        game.battleConnect();
        expect("battle_connected");
        show("battleIsConnected()", game.battleIsConnected());
        show("battleMyPlayerId()", game.battleMyPlayerId());
        game.battleCreateRoom("Knights", "duel", 2, "{\"map\":\"castle\"}", "1", "{\"skin\":\"red\"}");
        String roomId = new JSONObject((String) expect("battle_room_created")[1]).getString("id");
        game.battleGetRoomList("duel", 0, 10);
        expect("battle_room_list");
        // room-404 is not a room, yet battle_room_joined is still awaited, since that signal also
        // reports failures through its first argument.
        game.battleJoinRoom("room-404", "0", "");
        expect("battle_room_joined");
        game.battleJoinRoom(roomId, "1", "");
        expect("battle_room_joined");
        game.battleFetchRoomInfo();
        expect("battle_room_players");
        game.battleUpdatePlayerStatus(2);
        expect("battle_player_status");
        game.battleUpdatePlayerProps("{\"skin\":\"blue\"}");
        expect("battle_player_props");
        game.battleUpdateRoomProps("Knights II", "{\"map\":\"forest\"}");
        expect("battle_room_players");

        // The second session acts as the rival. Its join and its message reach this bridge as
        // notifications.
        TapOnlineBattleRemote.Session rival = TapOnlineBattleRemote.openSession();
        rival.call("joinRoom", "{\"roomId\":\"" + roomId + "\"}");
        expect("battle_player_entered");
        rival.call("sendCustomMessage", "{\"msg\":\"hello from the rival\"}");
        expect("battle_custom_message");
        game.battleSendMessage("hi rival", 1, rival.getPlayerId());
        expect("battle_action_ok");
        show("rival's inbox", rival.getInbox());
        game.battleStartFrameSync();
        expect("battle_frame_sync_started");
        game.battleSendFrameInput("{\"move\":\"left\"}");
        expect("battle_frames");
        game.battleStopFrameSync();
        expect("battle_frame_sync_stopped");
        game.battleKickPlayer(rival.getPlayerId());
        expect("battle_player_kicked");
        // The first kick removed the rival from the room, so kicking the same player again is
        // expected to give battle_action_failed.
        game.battleKickPlayer(rival.getPlayerId());
        expect("battle_action_failed");
        game.battleLeaveRoom();
        expect("battle_room_left");
        game.battleDisconnect();
        expect("battle_disconnected");

        // After compliance exit and logout, getCurrentAccountJson is shown again so the account
        // state can be compared with the one printed after login.
        game.exitCompliance();
        expect("compliance_result");
        game.logout();
        expect("logged_out");
        show("getCurrentAccountJson()", game.getCurrentAccountJson());
        game.onMainDestroy();
    }
}
