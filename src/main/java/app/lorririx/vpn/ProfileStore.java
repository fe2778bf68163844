/*
 * Keeps VPN profiles as one encrypted file per profile, and builds validated Profile objects from
 * WireGuard text. The static parse chain checks ids and config and normalizes them, and every
 * instance method runs its profile through it again: save before writing, load after decrypting,
 * delete before touching the file name. Each file is JSON sealed with AES-GCM under a single
 * Android Keystore key that key() creates the first time it is needed. All instance methods are
 * synchronized on the store, but separate instances (Provisioner creates its own) do not share
 * that lock.
 */
package app.lorririx.vpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class ProfileStore {
    /**
     * Alias of the one AES key used for every profile file; a different alias would leave existing
     * files undecryptable.
     */
    private static final String ALIAS = "lorririx-profile-storage-v1";
    private final File directory;

    public ProfileStore(Context context) {
        // Profiles live in the no-backup directory, so Android's automatic backup leaves them out.
        directory = new File(context.getNoBackupFilesDir(), "profiles");
        if (!directory.exists()) directory.mkdirs();
    }

    public static Profile parse(String config, String name, String id) throws Exception {
        return parse(config, name, id, "", "");
    }

    public static Profile parse(String config, String name, String id, String server) throws Exception {
        return parse(config, name, id, server, "");
    }

    /**
     * Shorter overloads pass "" for server and stealth; an empty server means a hand-entered
     * config, and ConfigRules.check gets that as a flag.
     */
    public static Profile parse(String config, String name, String id, String server, String stealth) throws Exception {
        if (!server.isEmpty() && !server.matches("[a-z0-9-]{1,32}"))
            throw new ConfigRules.Invalid(R.string.err_server_id);
        // A stealth id is accepted only together with a server id, and only in lowercase UUID
        // form.
        if (!stealth.isEmpty() && (server.isEmpty() || !stealth.matches(Provisioner.UUID)))
            throw new ConfigRules.Invalid(R.string.err_stealth_id);
        ConfigRules.check(config, !server.isEmpty());
        Config parsed;
        try {
            parsed = Config.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception failure) {
            // Any parser error becomes one user-facing message, so library exception text never
            // reaches the UI.
            throw new ConfigRules.Invalid(R.string.err_vpn_values);
        }
        if (parsed.getInterface().getAddresses().isEmpty() || parsed.getPeers().isEmpty())
            throw new ConfigRules.Invalid(R.string.err_need_peer);
        // Every peer, not just the first, must have an endpoint and allowed IPs; later code reads
        // the first peer's endpoint with get() and relies on this.
        for (Peer peer : parsed.getPeers()) {
            if (peer.getEndpoint().isEmpty() || peer.getAllowedIps().isEmpty())
                throw new ConfigRules.Invalid(R.string.err_peer_fields);
        }

        // Stores the library's re-serialized form, so equivalent inputs are saved and routed
        // identically.
        String normalized = parsed.toWgQuickString();
        // A null id gets a fresh random one, such as "pl" followed by the first 12 lowercase hex
        // digits of a UUID; supplied ids must pass the same pattern.
        String finalId = id == null ? "pl" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) : id;
        if (!finalId.matches("pl[a-f0-9]{12}")) throw new ConfigRules.Invalid(R.string.err_profile_id);
        return new Profile(finalId, ConfigRules.safeName(name), normalized,
                parsed.getPeers().get(0).getEndpoint().get().toString(),
                ConfigRules.routing(normalized), server, stealth);
    }

    /**
     * Loads the key from AndroidKeyStore, or on first use generates a 256-bit AES key limited to
     * GCM without padding under ALIAS.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) return (SecretKey) keyStore.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    public synchronized void save(Profile profile) throws Exception {
        // Saving re-parses first, so an invalid or hand-edited Profile is rejected before anything
        // is written.
        byte[] plain = parse(profile.config, profile.name, profile.id, profile.server, profile.stealthId).json().toString().getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] cipherText = cipher.doFinal(plain);
            byte[] iv = cipher.getIV();
            // File layout: one byte holding the IV length, then the IV, then ciphertext with its
            // GCM tag; a 12-byte IV gives 13 header bytes.
            byte[] output = new byte[1 + iv.length + cipherText.length];
            output[0] = (byte) iv.length;
            System.arraycopy(iv, 0, output, 1, iv.length);
            System.arraycopy(cipherText, 0, output, 1 + iv.length, cipherText.length);

            // AtomicFile writes to a temporary copy and renames it on finishWrite, so a crash
            // leaves either the old file or the new one.
            AtomicFile file = new AtomicFile(new File(directory, profile.id + ".bin"));
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                stream.write(output);
                file.finishWrite(stream);
            } catch (Exception failure) {
                file.failWrite(stream);
                throw failure;
            }
        } finally {
            // Plain JSON bytes are zeroed whatever the outcome.
            Arrays.fill(plain, (byte) 0);
        }
    }

    public synchronized List<Profile> load() throws Exception {
        List<Profile> profiles = new ArrayList<>();
        // Only names of the form pl + 12 hex digits + ".bin" are read; other files in the
        // directory are ignored.
        File[] files = directory.listFiles((dir, name) -> name.matches("pl[a-f0-9]{12}\\.bin"));
        if (files == null) return profiles;
        for (File file : files) {
            byte[] data = new AtomicFile(file).readFully();
            // Accepts only 12-byte IVs; 1 length byte + 12 IV + 16 tag = 29, so at least 30 bytes
            // means at least one byte of ciphertext.
            if (data.length < 30 || data[0] != 12) throw new IllegalStateException("unreadable profile file");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag is checked, so a changed file fails in doFinal rather than yielding
            // altered JSON; one bad file makes the whole load throw.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 1, 12));
            byte[] plain = cipher.doFinal(data, 13, data.length - 13);
            try {
                JSONObject json = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                // Decrypted profiles are validated again through parse; older files without server
                // or stealth fields get "".
                profiles.add(parse(json.getString("config"), json.getString("name"),
                        json.getString("id"), json.optString("server", ""),
                        json.optString("stealthId", "")));
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        }
        // Sorted by display name; file listing order is not defined.
        profiles.sort(Comparator.comparing(entry -> entry.name));
        return profiles;
    }

    public synchronized Profile find(String id) throws Exception {
        Profile profile = findOrNull(id);
        if (profile == null) throw new ConfigRules.Invalid(R.string.choose_server);
        return profile;
    }

    /**
     * Decrypts every file on each call, so lookups cost a full load.
     */
    public synchronized Profile findOrNull(String id) throws Exception {
        for (Profile profile : load()) {
            if (profile.id.equals(id)) return profile;
        }
        return null;
    }

    public synchronized void delete(Profile profile) throws Exception {
        // Validating first ensures the id matches pl + 12 hex before it becomes part of a file
        // name.
        parse(profile.config, profile.name, profile.id, profile.server, profile.stealthId);
        File file = new File(directory, profile.id + ".bin");
        new AtomicFile(file).delete();
        // AtomicFile.delete reports nothing, so the file's absence is checked directly.
        if (file.exists()) throw new IllegalStateException("profile file not deleted");
    }
}
