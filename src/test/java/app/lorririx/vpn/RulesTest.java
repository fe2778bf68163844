package app.lorririx.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.wireguard.crypto.KeyPair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ProviderServer;

/** The rules the connect jobs rest on: the registration reply, configs, stored profiles, failover. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String PEER = "\n[Peer]\nPublicKey = " + new KeyPair().getPublicKey().toBase64()
            + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:47199\n";
    static final String CONFIG = "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64()
            + "\nAddress = 10.9.0.2/32\n" + PEER;

    @BeforeClass
    public static void servers() throws Exception {
        ProviderServer.start();
    }

    @After
    public void bundledCatalog() {
        ServerCatalog.override = null;
    }

    private static int failure(ThrowingRunnable run) {
        try {
            run.run();
        } catch (Provisioner.Failure failure) {
            return failure.text;
        } catch (ConfigRules.Invalid invalid) {
            return invalid.text;
        } catch (Throwable other) {
            throw new AssertionError(other);
        }
        throw new AssertionError("no refusal");
    }

    interface ThrowingRunnable { void run() throws Throwable; }

    @Test
    public void registrationReplyMustMatchTheCatalogAndBeWellFormed() throws Exception {
        ServerCatalog.Server tokyo = ServerCatalog.load(app).find("jp-tokyo-1");
        ServerCatalog.Server seoul = ServerCatalog.load(app).find("kr-seoul-1");
        String good = new JSONObject().put("serverPublicKey", tokyo.serverPublicKey).put("endpointPort", tokyo.wgPort)
                .put("address", "10.66.0.2/32").put("dns", "1.1.1.1").toString();
        String config = Provisioner.config("key", new JSONObject(good), tokyo, "app.lorririx.vpn");
        assertTrue(config.contains("PersistentKeepalive = 25\n") && config.contains("Endpoint = 127.0.0.1:47123\n"));
        String[][] wrong = {
            {"serverPublicKey", seoul.serverPublicKey, "mismatch"}, {"endpointPort", "47122", "mismatch"},
            {"address", "10.66.0.2/24", "bad"}, {"dns", "1.1.1.1\nEndpoint = 6.6.6.6:1", "bad"},
            {"persistentKeepalive", "65536", "bad"}};
        for (String[] field : wrong) {
            JSONObject reply = new JSONObject(good).put(field[0], field[1]);
            assertEquals(field[0], field[2].equals("mismatch") ? R.string.err_mismatch : R.string.err_bad_answer,
                    failure(() -> Provisioner.config("key", reply, tokyo, "app.lorririx.vpn")));
        }
        assertEquals(R.string.err_bad_answer, failure(() -> Provisioner.config("key", new JSONObject(good), tokyo, "1bad")));
        assertEquals(R.string.err_bad_answer,
                failure(() -> Provisioner.stealthId(new JSONObject().put("stealthId", "nope"), seoul)));
        assertEquals("", Provisioner.stealthId(new JSONObject().put("stealthId", "nope"), tokyo));
    }

    @Test
    public void storedProfileIsReusedOnlyWhileTheServerCannotBeReachedAndStillMatches() throws Exception {
        Account.setCode(app, "ABCDEFGHJK");
        ServerCatalog.Server tokyo = ServerCatalog.load(app).find("jp-tokyo-1");
        Profile first = Provisioner.prepare(app, tokyo);
        assertEquals(first.config, Provisioner.prepare(app, tokyo).config);

        ServerCatalog.override = JobsTest.catalog("\"apiPort\": 47103", "\"apiPort\": 1");
        Profile offline = Provisioner.prepare(app, ServerCatalog.load(app).find("jp-tokyo-1"));
        assertEquals(first.config, offline.config);

        ServerCatalog.override = JobsTest.catalog("\"wgPort\": 47123,\n      \"apiPort\": 47103", "\"wgPort\": 47124,\n      \"apiPort\": 1");
        ServerCatalog.Server moved = ServerCatalog.load(app).find("jp-tokyo-1");
        assertEquals(R.string.err_unreachable, failure(() -> Provisioner.prepare(app, moved)));
    }

    @Test
    public void refusalsAreRecordedAndOtherRejectionsCarryTheStatus() throws Exception {
        ServerCatalog.Server tokyo = ServerCatalog.load(app).find("jp-tokyo-1");
        Account.setCode(app, "FUSED23456");
        Provisioner.Refused refused = assertThrows(Provisioner.Refused.class, () -> Provisioner.prepare(app, tokyo));
        assertEquals(Account.DATA_LIMIT, Account.problem(app));
        assertEquals(4100000000L, Account.dataResets(app));
        assertTrue(refused.text(app).startsWith("The data limit is reached. It resets on "));
        assertTrue(new ProfileStore(app).load().isEmpty());

        ServerCatalog.override = JobsTest.catalog(tokyo.apiKey, "not-the-servers-key");
        Account.setCode(app, "ABCDEFGHJK");
        Provisioner.Failure rejected = assertThrows(Provisioner.Failure.class,
                () -> Provisioner.prepare(app, ServerCatalog.load(app).find("jp-tokyo-1")));
        assertEquals("The server refused the request (401).", rejected.text(app));
    }

    @Test
    public void configRulesCheckSectionsKeysDuplicatesAndSize() {
        ConfigRules.check(CONFIG + PEER);
        ConfigRules.check("# note\n[Interface] # first\n" + CONFIG.substring(12).replace("32\n", "32 # mine\n"));
        String[][] refused = {
            {PEER + CONFIG, "sections"}, {CONFIG.replace("[Interface]\n", "") , "format"},
            {CONFIG + "[Interface]\n", "sections"}, {CONFIG.replace("Address", "Table"), "unsupported"},
            {CONFIG + "Endpoint = 127.0.0.1:1\n", "duplicate"}, {CONFIG + "Garbage\n", "format"},
            {CONFIG + "[Peer ]\n", "sections"}, {CONFIG + "#" + "é".repeat(65536), "size"}};
        int[] texts = {R.string.err_config_sections, R.string.err_config_format, R.string.err_config_unsupported,
            R.string.err_config_duplicate, R.string.err_config_size};
        String[] names = {"sections", "format", "unsupported", "duplicate", "size"};
        for (String[] config : refused) {
            int expected = texts[Arrays.asList(names).indexOf(config[1])];
            assertEquals(config[1], expected, failure(() -> ConfigRules.check(config[0])));
        }
        String excluded = CONFIG.replace("Address", "ExcludedApplications = app.lorririx.vpn\nAddress");
        ConfigRules.check(excluded, true);
        assertEquals(R.string.err_config_unsupported, failure(() -> ConfigRules.check(excluded)));
        assertEquals(R.string.err_config_unsupported,
                failure(() -> ConfigRules.check(CONFIG + "ExcludedApplications = x\n", true)));
        assertEquals(ConfigRules.IPV4, ConfigRules.routing(CONFIG));
        assertEquals(ConfigRules.ALL, ConfigRules.routing(CONFIG.replace("0.0.0.0/0", "0.0.0.0/0, ::/0")));
        assertEquals(ConfigRules.SOME, ConfigRules.routing(CONFIG.replace("0.0.0.0/0", "10.0.0.0/8")));
        assertEquals("WireGuard", ConfigRules.safeName(" \u0007 "));
    }

    @Test
    public void profileStoreRejectsBadProfilesAndTamperedFiles() throws Exception {
        assertEquals(R.string.err_profile_id, failure(() -> ProfileStore.parse(CONFIG, "x", "pl12345")));
        assertEquals(R.string.err_server_id, failure(() -> ProfileStore.parse(CONFIG, "x", null, "Bad Id")));
        assertEquals(R.string.err_stealth_id,
                failure(() -> ProfileStore.parse(CONFIG, "x", null, "", "0f8fad5b-d9cb-469f-a165-70867728950e")));
        assertEquals(R.string.err_peer_fields, failure(() -> ProfileStore.parse(CONFIG.replace("Endpoint", "#"), "x", null)));
        assertEquals(R.string.err_need_peer, failure(() -> ProfileStore.parse(CONFIG.substring(0, CONFIG.indexOf("[Peer]")), "x", null)));
        assertEquals(R.string.err_vpn_values, failure(() -> ProfileStore.parse(CONFIG.replace("10.9.0.2/32", "nowhere"), "x", null)));

        ProfileStore store = new ProfileStore(app);
        Profile saved = ProfileStore.parse(CONFIG, "Home\n", null);
        store.save(saved);
        Profile loaded = store.find(saved.id);
        assertEquals("Home", loaded.name);
        assertEquals(saved.config, loaded.config);
        File file = new File(new File(app.getNoBackupFilesDir(), "profiles"), saved.id + ".bin");
        try (RandomAccessFile bytes = new RandomAccessFile(file, "rw")) {
            bytes.seek(20);
            int b = bytes.read();
            bytes.seek(20);
            bytes.write(b ^ 1);
        }
        assertThrows(Exception.class, store::load);
        store.delete(saved);
        assertFalse(file.exists());
        assertEquals(R.string.choose_server, failure(() -> store.find(saved.id)));
    }

    @Test
    public void failoverGoesByPriorityAndStopsAtRefusalsAndStuckCleanups() throws Exception {
        List<ServerCatalog.Server> korea = new ArrayList<>(ServerCatalog.load(app).in("KR"));
        Collections.reverse(korea);
        List<String> tried = new ArrayList<>();
        assertEquals("kr-busan-1", ServerFailover.connect(korea, server -> {
            tried.add(server.id);
            if (server.id.equals("kr-seoul-1")) throw new IOException("down");
        }).id);
        assertEquals(List.of("kr-seoul-1", "kr-busan-1"), tried);

        Exception[] stops = {new Provisioner.Refused(Account.BLOCKED), new ServerFailover.CleanupFailure()};
        for (Exception stop : stops) {
            tried.clear();
            assertEquals(stop, assertThrows(Exception.class, () -> ServerFailover.connect(korea, server -> {
                tried.add(server.id);
                throw stop;
            })));
            assertEquals(1, tried.size());
        }
        Exception last = new IllegalStateException("last");
        assertEquals(last, assertThrows(Exception.class, () -> ServerFailover.connect(korea, server -> {
            throw server.id.equals("kr-busan-1") ? last : new IllegalStateException("first");
        })));
        assertEquals(R.string.no_server_yet, failure(() -> ServerFailover.connect(List.of(), server -> { })));
    }
}
