/*
 * Drives a TapTapBridge through a GodotHost under Robolectric and checks each step by the signals
 * the host records. The bridge call is made first, then host.await takes the arguments of the
 * named signal. Most tests call init() first, because calls made before it are expected to fail
 * with a not-initialized code. The private helpers wrap upload, listing and failure checks around
 * await. Each test builds a fresh host and bridge in setUp, and tearDown calls onMainDestroy so
 * the SDK callbacks the bridge registered do not fire into a later test's host.
 */
package com.norvolin.taptap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.taptap.sdk.battle.TapTapOnlineBattle;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Init, login, anti-addiction, cloud save, leaderboard and teardown as GDScript uses them. */
@RunWith(RobolectricTestRunner.class)
public class TapTapBridgeTest {
    /**
     * Built anew for each test; the bridge is the one this host holds, which is why its signals
     * can be awaited on host.
     */
    private GodotHost host;
    private TapTapBridge bridge;

    @Before
    public void setUp() {
        host = new GodotHost(false);
        bridge = host.bridge;
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failing ones included, so the callbacks unregistered
        // here never outlive their test (see onMainDestroyUnregistersItsCallbacks).
        bridge.onMainDestroy();
    }

    /**
     * The first argument of sdk_initialized is the success flag: true with this non-blank token,
     * false for the blank one in the first test.
     */
    private void init() throws Exception {
        bridge.initialize("client-id", "client-token", false);
        assertEquals(true, host.await("sdk_initialized")[0]);
    }

    /**
     * The content is written as UTF-8, so its byte count is the save size the list later reports:
     * "12345" gives 5.
     */
    private File saveFile(String content) throws Exception {
        File file = File.createTempFile("save", ".sav");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Uploads with the summary "summary of <name>", an empty extra and a playtime of 30, which the
     * list test reads back. Returns the archive uuid that cloud_uploaded carries.
     */
    private String upload(File file, String name) throws Exception {
        bridge.cloudUpload(file.getPath(), name, "summary of " + name, "", 30);
        return (String) host.await("cloud_uploaded")[0];
    }

    /**
     * cloud_archives carries the archive list as one JSON array string.
     */
    private JSONArray list() throws Exception {
        bridge.cloudListArchives();
        return new JSONArray((String) host.await("cloud_archives")[0]);
    }

    /**
     * The code is compared as a boxed Integer, so the signal must carry an int for the assertion
     * to hold.
     */
    private void assertCloudFailed(String action, int code) throws Exception {
        Object[] failed = host.await("cloud_failed");
        assertEquals(action, failed[0]);
        assertEquals(code, failed[1]);
    }

    @Test
    public void initializeStartsTheSdkAndTheBattleModuleAndRefusesAnEmptyToken() throws Exception {
        // A token of only a space counts as empty: sdk_initialized comes with false and the bridge
        // stays uninitialized.
        bridge.initialize("client-id", " ", false);
        assertEquals(false, host.await("sdk_initialized")[0]);
        assertFalse(bridge.isInitialized());
        init();
        assertTrue(bridge.isInitialized());
        // Initializing through the bridge also starts the battle module, because
        // BattleBeforeInitTest shows getVersion is null before init.
        assertFalse(TapTapOnlineBattle.getVersion().isEmpty());
    }

    @Test
    public void loginSignsInAndLogoutForgetsTheAccount() throws Exception {
        // Before init, login fails with -2, the same code cloudListArchives gives before init.
        bridge.login();
        assertEquals(-2, host.await("login_failed")[0]);
        init();
        bridge.login();
        // login_succeeded carries the open id as its first argument and the union id as its
        // fourth, and both must match the account JSON.
        Object[] account = host.await("login_succeeded");
        JSONObject json = new JSONObject(bridge.getCurrentAccountJson());
        assertTrue(json.getBoolean("logged_in"));
        assertEquals(account[0], json.getString("open_id"));
        assertEquals(account[3], json.getString("union_id"));
        bridge.logout();
        host.await("logged_out");
        assertFalse(new JSONObject(bridge.getCurrentAccountJson()).getBoolean("logged_in"));
    }

    @Test
    public void complianceLetsThePlayerPlayAndExitsButNeedsAnOpenId() throws Exception {
        init();
        // A blank open id is answered at once with 1200. A real id gives 500 with JSON naming it
        // as user_id, and exitCompliance then reports 1000.
        bridge.startCompliance(" ");
        assertEquals(1200, host.await("compliance_result")[0]);
        bridge.startCompliance("open-1");
        Object[] result = host.await("compliance_result");
        assertEquals(500, result[0]);
        assertEquals("open-1", new JSONObject((String) result[1]).getString("user_id"));
        bridge.exitCompliance();
        assertEquals(1000, host.await("compliance_result")[0]);
    }

    @Test
    public void cloudListShowsEachArchiveAndTheStatusCallbackReports() throws Exception {
        init();
        // Init alone fires cloud_status with 0, before any cloud call is made.
        assertEquals(0, host.await("cloud_status")[0]);
        String uuid = upload(saveFile("12345"), "list-slot");
        JSONArray archives = list();
        // The list may hold archives other than this one, so the loop skips every uuid but the
        // uploaded one. Returning inside it is the pass; falling out of the loop throws.
        for (int i = 0; i < archives.length(); i++) {
            JSONObject archive = archives.getJSONObject(i);
            if (!archive.getString("uuid").equals(uuid)) continue;
            assertEquals("list-slot", archive.getString("name"));
            assertEquals("summary of list-slot", archive.getString("summary"));
            assertEquals(5, archive.getInt("save_size"));
            assertEquals(30, archive.getInt("playtime"));
            return;
        }
        throw new AssertionError("uploaded archive not listed: " + archives);
    }

    @Test
    public void cloudUploadUpdatesTheNewestArchiveOfTheNameAndCreatesForANewName() throws Exception {
        init();
        File file = saveFile("v1");
        String first = upload(file, "up-slot");
        // Waits so the archive made next, under the same name, has a later time than the first and
        // is the newest of the name.
        Thread.sleep(5);
        // A proxy whose every method does nothing, so this archive is made straight through the
        // SDK and raises no bridge signal.
        TapCloudSaveRequestCallback ignored = (TapCloudSaveRequestCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{TapCloudSaveRequestCallback.class}, (p, m, a) -> null);
        TapTapCloudSave.createArchive(new ArchiveMetadata.Builder().setName("up-slot").build(),
                file.getPath(), null, ignored);
        // Worked case: with N archives here, updating "up-slot" replaces the newest of that name
        // and leaves N, which is why its uuid differs from the first upload's. The new name
        // "up-slot-2" then makes N + 1.
        int before = list().length();
        String updated = upload(file, "up-slot");
        assertNotEquals(first, updated);
        assertEquals(before, list().length());
        assertNotEquals(updated, upload(file, "up-slot-2"));
        assertEquals(before + 1, list().length());
    }

    @Test
    public void cloudDownloadWritesTheUploadedBytesIntoNewFolders() throws Exception {
        init();
        upload(saveFile("level=7"), "down-slot");
        // Neither folder a nor b exists yet under the cache dir, so the download has to create
        // them.
        File target = new File(host.activity.getCacheDir(), "a/b/restored.sav");
        bridge.cloudDownload(target.getPath(), "down-slot");
        assertEquals(target.getAbsolutePath(), host.await("cloud_downloaded")[0]);
        assertArrayEquals("level=7".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
        // A name with no archive fails with -404.
        bridge.cloudDownload(target.getPath(), "no-such-slot");
        assertCloudFailed("download", -404);
    }

    @Test
    public void cloudDeleteRemovesTheArchive() throws Exception {
        init();
        String uuid = upload(saveFile("x"), "del-slot");
        bridge.cloudDelete("del-slot");
        assertEquals(uuid, host.await("cloud_deleted")[0]);
        assertFalse(list().toString().contains(uuid));
        // The archive is gone after the first delete, so deleting the same name again fails with
        // -404.
        bridge.cloudDelete("del-slot");
        assertCloudFailed("delete", -404);
    }

    @Test
    public void cloudCallsCheckInitBusyAndArguments() throws Exception {
        bridge.cloudListArchives();
        assertCloudFailed("list", -2);
        init();
        // An empty path, empty name or empty summary each fail with -1 before any request is made.
        bridge.cloudUpload("", "n", "s", "", 0);
        assertCloudFailed("upload", -1);
        bridge.cloudUpload("/tmp/x", "", "s", "", 0);
        assertCloudFailed("upload", -1);
        bridge.cloudUpload("/tmp/x", "n", "", "", 0);
        assertCloudFailed("upload", -1);
        bridge.cloudDownload("/tmp/x", "");
        assertCloudFailed("download", -1);
        // While this lock is held, the list call cannot finish, so the delete finds a cloud call
        // in progress and fails with -3. The list's own result is awaited once the lock is
        // released.
        synchronized (TapTapCloudSave.INSTANCE) {
            bridge.cloudListArchives();
            bridge.cloudDelete("any");
            assertCloudFailed("delete", -3);
        }
        host.await("cloud_archives");
        // A path with no file behind it passes the argument checks and fails later, with 400.
        bridge.cloudUpload("/no/such/file", "n", "s", "", 0);
        assertCloudFailed("upload", 400);
    }

    @Test
    public void leaderboardScoreIsSubmittedButNeedsAnId() throws Exception {
        init();
        // score_result carries a flag and a code: true and 0 when the score is submitted, -1 as
        // the code for a blank id.
        bridge.submitLeaderboardScore("weekly", 4200);
        Object[] result = host.await("score_result");
        assertEquals(true, result[0]);
        assertEquals(0, result[1]);
        bridge.submitLeaderboardScore(" ", 1);
        assertEquals(-1, host.await("score_result")[1]);
    }

    @Test
    public void leaderboardPanelOpens() throws Exception {
        init();
        // A null second argument is accepted, and board_opened then carries true and an empty
        // string. An empty id gives false.
        bridge.openLeaderboard("weekly", null);
        assertArrayEquals(new Object[]{true, ""}, host.await("board_opened"));
        bridge.openLeaderboard("", "public");
        assertEquals(false, host.await("board_opened")[0]);
    }

    @Test
    public void onMainDestroyUnregistersItsCallbacks() throws Exception {
        init();
        bridge.battleRegisterCallback();
        // After this call, compliance, a pushed battle error and a direct SDK init still run
        // through the SDK, but none of their signals may reach the host, and the bridge must
        // report itself uninitialized.
        bridge.onMainDestroy();
        TapTapCompliance.startup(host.activity, "open-2");
        TapOnlineBattleRemote.push("battleServiceError", "{}");
        TapTapSdk.init(host.activity, new TapTapSdkOptions("client-id", "client-token", 0), null);
        assertFalse(host.has("compliance_result"));
        assertFalse(host.has("battle_service_error"));
        assertFalse(host.has("sdk_initialized"));
        assertFalse(bridge.isInitialized());
    }
}
