/*
 * Resolves the PayPal client id and secret from environment variables first, then from a local
 * properties file, then from mod config. It can also write new credentials to that file, encrypted
 * with AES-256-GCM under a key kept in a sibling file. init loads the file into the shared SECRETS
 * object and sets the loaded flag, and the getters read file values only once that flag is set.
 * storePayPalSecrets runs init itself when needed, creates the key on first use and rewrites the
 * whole file. Each write of either file is followed by an attempt to limit it to owner read and
 * write.
 */
package com.zenvaza.economy.config;

import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.util.AtomicFileWriter;

import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages secure configuration for PayPal credentials.
 * 
 * SECURITY NOTE:
 * Stored credentials are encrypted with AES-GCM so casual reading of secret.properties does not
 * reveal PayPal credentials. The AES key is stored locally, therefore this is not
 * a substitute for keeping credentials out of repositories and backups.
 * 
 * Priority order for credential resolution:
 * 1. Environment variables (ZENVAZA_PAYPAL_CLIENT_ID, ZENVAZA_PAYPAL_CLIENT_SECRET)
 * 2. secret.properties file (encrypted fields, then plain fields)
 * 3. ModConfig values (fallback)
 */
public class SecureConfig {

    // File paths
    private static final Path SECRET_PATH = Path.of("config", "zenvaza_economy", "secret.properties");
    /**
     * Holds the Base64 text of the raw AES key bytes; readKey accepts only 32 bytes.
     */
    private static final Path KEY_PATH = Path.of("config", "zenvaza_economy", "secret.key");

    // Properties
    private static final Properties SECRETS = new Properties();
    /**
     * Shared source for the 12-byte GCM IVs, one fresh IV per encrypt call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // Keys used in secret.properties
    private static final String CLIENT_ID_PLAIN = "paypal.client_id";
    /**
     * Plain entries are removed on each successful store, so afterwards the file keeps only the
     * encrypted forms.
     */
    private static final String CLIENT_SECRET_PLAIN = "paypal.client_secret";
    private static final String CLIENT_ID_ENCRYPTED = "paypal.client_id_enc";
    private static final String CLIENT_SECRET_ENCRYPTED = "paypal.client_secret_enc";
    /**
     * Appended to the log message when a new key file is created.
     */
    private static final String LOCAL_KEY_WARNING = "Le chiffrement local protège surtout contre une exposition accidentelle. "
            + "Toute personne pouvant lire secret.properties ET secret.key peut déchiffrer les identifiants.";

    /**
     * Matched after upper-casing with Locale.ROOT, so "your_secret" or "Votre_Secret_Ici" also
     * count as unset; the set covers both template values and the ModConfig fallback default.
     */
    private static final Set<String> PLACEHOLDERS = Set.of(
            "USE_SECRET_FILE",
            "YOUR_CLIENT_ID",
            "YOUR_SECRET",
            "VOTRE_CLIENT_ID_ICI",
            "VOTRE_SECRET_ICI");

    // Whether secret.properties was loaded successfully
    private static boolean loaded = false;

    /**
     * Initialize secure config - call this during mod startup.
     */
    public static synchronized void init() {
        // Reset first so that a failure partway through leaves the getters ignoring file values
        // instead of using a partial load.
        loaded = false;
        try {
            Files.createDirectories(SECRET_PATH.getParent());
            // The template is written only when the file is absent, so an existing file is never
            // overwritten here.
            if (!Files.exists(SECRET_PATH))
                writeTemplate();

            // Clearing before loading drops keys that were deleted from the file since the
            // previous init.
            SECRETS.clear();
            try (Reader reader = Files.newBufferedReader(SECRET_PATH, StandardCharsets.UTF_8)) {
                SECRETS.load(reader);
            }
            protectFile(SECRET_PATH);

            // Only the key file's presence is checked here; its content is checked when a value is
            // decrypted.
            if (hasEncryptedValues()) {
                if (!Files.exists(KEY_PATH)) {
                    ZenvazaEconomyMod.LOGGER.error("Encrypted PayPal credentials exist, but {} is missing. Restore the original key or set new credentials.", KEY_PATH.toAbsolutePath());
                } else {
                    protectFile(KEY_PATH);
                }
            }
            // Reached only if the directory, template and load steps all succeeded, since
            // protectFile never throws.
            loaded = true;
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.warn("Could not load secret.properties: {}", e.getMessage());
        }
    }

    private static boolean hasEncryptedValues() {
        // Missing or blank entries, such as the template's empty *_enc lines, do not count.
        return !SECRETS.getProperty(CLIENT_ID_ENCRYPTED, "").isBlank()
                || !SECRETS.getProperty(CLIENT_SECRET_ENCRYPTED, "").isBlank();
    }

    private static void ensureKeyExists() throws Exception {
        // An existing key is reused so earlier ciphertext stays decryptable; a new key would make
        // the stored *_enc values fail to decrypt.
        if (Files.exists(KEY_PATH)) {
            protectFile(KEY_PATH);
            return;
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // 256 bits gives the 32 bytes that readKey checks for.
        keyGenerator.init(256);
        SecretKey key = keyGenerator.generateKey();
        AtomicFileWriter.writeString(KEY_PATH, Base64.getEncoder().encodeToString(key.getEncoded()), StandardCharsets.UTF_8);
        protectFile(KEY_PATH);
        ZenvazaEconomyMod.LOGGER.info("Created local encryption key at {}. {}", KEY_PATH.toAbsolutePath(), LOCAL_KEY_WARNING);
    }

    /**
     * Write template file with instructions.
     */
    private static void writeTemplate() throws Exception {
        // The plain values are placeholders, so the getters treat a fresh template as unset.
        String content = """
                # ==========================================================
                # ZenvazaEconomy - Secrets PayPal
                # ==========================================================
                # Priorité : variables d'environnement, champs *_enc, champs simples.
                # Recommandé : ZENVAZA_PAYPAL_CLIENT_ID et ZENVAZA_PAYPAL_CLIENT_SECRET.
                # La commande /ocsadmin paypal set chiffre localement les valeurs.
                # IMPORTANT : secret.key doit être protégé et sauvegardé séparément.
                # ==========================================================

                paypal.client_id_enc=
                paypal.client_secret_enc=
                paypal.client_id=VOTRE_CLIENT_ID_ICI
                paypal.client_secret=VOTRE_SECRET_ICI
                """;
        AtomicFileWriter.writeString(SECRET_PATH, content, StandardCharsets.UTF_8);
        protectFile(SECRET_PATH);
        ZenvazaEconomyMod.LOGGER.info("Created secret.properties template at {}", SECRET_PATH.toAbsolutePath());
    }

    /**
     * Encrypt and store new PayPal credentials.
     */
    public static synchronized boolean storePayPalSecrets(String clientId, String clientSecret) {
        // Both inputs are trimmed before any check, so " abc " is stored as "abc".
        String id = normalizeCredential(clientId);
        String secret = normalizeCredential(clientSecret);
        if (!isUsableCredential(id) || !isUsableCredential(secret)) {
            ZenvazaEconomyMod.LOGGER.warn("Refused invalid or placeholder PayPal credentials.");
            return false;
        }
        // The limit applies to the trimmed length in chars.
        if (id.length() > 512 || secret.length() > 512) {
            ZenvazaEconomyMod.LOGGER.warn("Refused oversized PayPal credentials.");
            return false;
        }

        try {
            // Loading first means saveSecrets, which writes the whole Properties object, keeps
            // other entries already in the file.
            if (!loaded) init();
            ensureKeyExists();

            // Each call uses a fresh IV, so storing the same value twice gives different text.
            SECRETS.setProperty(CLIENT_ID_ENCRYPTED, encrypt(id));
            SECRETS.setProperty(CLIENT_SECRET_ENCRYPTED, encrypt(secret));
            SECRETS.remove(CLIENT_ID_PLAIN);
            SECRETS.remove(CLIENT_SECRET_PLAIN);
            saveSecrets();
            return true;
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("Failed to store PayPal secrets", e);
            return false;
        }
    }

    /**
     * Save secrets to file.
     */
    private static void saveSecrets() throws Exception {
        StringWriter writer = new StringWriter();
        // Properties.store writes its own header and escapes values, so the template's explanatory
        // comments are not kept once the file is rewritten.
        SECRETS.store(writer, "ZenvazaEconomy encrypted PayPal secrets");
        AtomicFileWriter.writeString(SECRET_PATH, writer.toString(), StandardCharsets.UTF_8);
        protectFile(SECRET_PATH);
    }

    private static SecretKey readKey() throws Exception {
        // Trimming drops a trailing newline added when the key file is edited by hand.
        String encoded = Files.readString(KEY_PATH, StandardCharsets.UTF_8).trim();
        byte[] keyBytes = Base64.getDecoder().decode(encoded);
        if (keyBytes.length != 32) {
            throw new IllegalStateException("Invalid AES-256 key length");
        }
        return new SecretKeySpec(keyBytes, "AES");
    }

    private static String encrypt(String value) throws Exception {
        // 12 bytes is the standard GCM nonce length and must match the split in decrypt.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, readKey(), new GCMParameterSpec(128, iv));
        // With a 128-bit tag, doFinal returns the encrypted bytes followed by a 16-byte tag.
        byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

        // The stored layout is IV, then ciphertext and tag; a 10-byte UTF-8 value gives
        // 12+10+16=38 bytes, which is 52 Base64 characters.
        byte[] combined = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
        return Base64.getEncoder().encodeToString(combined);
    }

    private static String decrypt(String value) throws Exception {
        byte[] combined = Base64.getDecoder().decode(value);
        // 28 is 12 IV bytes plus 16 tag bytes, so only values with at least one plaintext byte
        // pass.
        if (combined.length <= 28) {
            throw new IllegalArgumentException("Encrypted value is too short");
        }

        byte[] iv = new byte[12];
        byte[] cipherText = new byte[combined.length - iv.length];
        System.arraycopy(combined, 0, iv, 0, iv.length);
        System.arraycopy(combined, iv.length, cipherText, 0, cipherText.length);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal checks the tag, so a wrong key or altered text throws, and
        // readConfiguredCredential catches that.
        cipher.init(Cipher.DECRYPT_MODE, readKey(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }

    /**
     * Get PayPal Client ID from the highest-priority source.
     */
    public static String getPayPalClientId() {
        // The environment wins even over encrypted file values; a blank or placeholder variable
        // falls through to the next source.
        String envId = normalizeCredential(System.getenv("ZENVAZA_PAYPAL_CLIENT_ID"));
        if (isUsableCredential(envId)) {
            return envId;
        }

        String configuredId = readConfiguredCredential(CLIENT_ID_ENCRYPTED, CLIENT_ID_PLAIN, "PayPal client id");
        if (isUsableCredential(configuredId)) {
            return configuredId;
        }

        // The last source is not checked for usability and may return a placeholder or null;
        // isConfigured filters those out.
        return normalizeCredential(ModConfig.safeGet(ModConfig.PAYPAL_CLIENT_ID, "USE_SECRET_FILE"));
    }

    /**
     * Get PayPal Client Secret from the highest-priority source.
     */
    public static String getPayPalClientSecret() {
        String envSecret = normalizeCredential(System.getenv("ZENVAZA_PAYPAL_CLIENT_SECRET"));
        if (isUsableCredential(envSecret)) {
            return envSecret;
        }

        String configuredSecret = readConfiguredCredential(CLIENT_SECRET_ENCRYPTED, CLIENT_SECRET_PLAIN, "PayPal client secret");
        if (isUsableCredential(configuredSecret)) {
            return configuredSecret;
        }

        return normalizeCredential(ModConfig.safeGet(ModConfig.PAYPAL_CLIENT_SECRET, "USE_SECRET_FILE"));
    }

    private static String readConfiguredCredential(String encryptedKey, String plainKey, String label) {
        // Before a successful init, file values are skipped and the caller falls back to
        // ModConfig.
        if (!loaded) return null;

        String encryptedValue = SECRETS.getProperty(encryptedKey);
        // The encrypted field takes precedence; if decryption fails, the error is logged and the
        // plain field is used instead.
        if (encryptedValue != null && !encryptedValue.isBlank()) {
            try {
                String decrypted = decrypt(encryptedValue);
                return normalizeCredential(decrypted);
            } catch (Exception e) {
                ZenvazaEconomyMod.LOGGER.error("Failed to decrypt {}: {}", label, e.getMessage());
            }
        }

        // This may return null or a placeholder; the caller decides whether it is usable.
        return normalizeCredential(SECRETS.getProperty(plainKey));
    }

    private static String normalizeCredential(String value) {
        return value == null ? null : value.trim();
    }

    private static boolean isUsableCredential(String value) {
        return value != null && !value.isBlank() && !PLACEHOLDERS.contains(value.toUpperCase(Locale.ROOT));
    }

    /**
     * Mask a value for logging (show last 4 chars only).
     */
    public static String mask(String value) {
        // For example "abcdef123" becomes "***f123"; placeholders and values of four chars or
        // fewer all become "****".
        if (!isUsableCredential(value) || value.length() <= 4) return "****";
        return "***" + value.substring(value.length() - 4);
    }

    /**
     * Check if PayPal credentials are configured.
     */
    public static boolean isConfigured() {
        // Each getter rereads the environment and decrypts again on every call.
        return isUsableCredential(getPayPalClientId()) && isUsableCredential(getPayPalClientSecret());
    }

    private static void protectFile(Path path) {
        try {
            // Replaces the whole permission set with owner read and write only.
            Files.setPosixFilePermissions(path, Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException ignored) {
            // File system without POSIX permissions; nothing to restrict here.
        } catch (Exception e) {
            // Other failures are only logged, and the caller continues with the file as it is.
            ZenvazaEconomyMod.LOGGER.warn("Could not restrict permissions for {}: {}", path.toAbsolutePath(), e.getMessage());
        }
    }
}
