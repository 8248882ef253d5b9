package com.jalrinex.capes.agent;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture.Type;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Calls CapeHook's rewrite methods on the results of a stub session service, for a profile that
 * already carries a game cape, with the state file rewritten between steps and a lookup that
 * counts fetches and never finds a cape. capes() runs the packed, record and map paths in order
 * and prints cape and elytra URLs for each, so one string shows what the hook did on every path.
 */
class CapeHookTest {

    static final String OWNER = "0f5e3c9a7b2d4e61a8c3d5f7e9b1a2c4";
    static final String SHA = "a".repeat(64);
    static final String MOJANG = "http://textures.minecraft.net/texture/" + "b".repeat(32);
    /**
     * Start time passed to CapeHook.init; choice freshness is measured against it.
     */
    static final long STARTED = 1_000_000_000L;

    @TempDir
    Path dir;
    Path state;
    final AtomicInteger fetches = new AtomicInteger();
    final YggdrasilMinecraftSessionService sessions = new YggdrasilMinecraftSessionService();
    final GameProfile owner = profile(OWNER);
    /**
     * Each write adds 1000, so every state change gets a new, distinct modification time.
     */
    long mtime = 1_700_000_000_000L;

    /** Perfil cuya propiedad textures trae una capa propia del juego. */
    static GameProfile profile(String hex) {
        // Dashes the 32-hex form into 8-4-4-4-12 for UUID.fromString.
        GameProfile profile = new GameProfile(UUID.fromString(
                hex.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")), "p");
        // The game's own cape URL is "game" with no elytra, so untouched output reads "game -".
        String json = "{\"profileId\":\"" + hex + "\",\"textures\":{\"SKIN\":{\"url\":\"skin\"},\"CAPE\":{\"url\":\"game\"}}}";
        // Property value is the Base64 of that JSON, with no signature.
        profile.getProperties().put("textures", new Property("textures",
                Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), null));
        return profile;
    }

    @BeforeEach
    void init() {
        state = dir.resolve("capes-state.json");
        CapeHook.init(state, new CapeLookup(uuid -> {
            fetches.incrementAndGet();
            return CapeApi.Result.noCape();
        }), STARTED);
    }

    void write(String json) throws Exception {
        Files.writeString(state, "{\"ownerUuid\":\"" + OWNER + "\"" + json + "}");
        // The mtime is set explicitly so quick successive writes never share a timestamp.
        Files.setLastModifiedTime(state, FileTime.fromMillis(mtime += 1000));
    }

    static String equipped(String url) {
        return ",\"equippedCape\":{\"capeId\":\"c1\",\"sha256\":\"" + SHA + "\",\"publicUrl\":\"" + url + "\"}";
    }

    static String choice(String mode, long changedAt) {
        return ",\"mojangChoice\":{\"mode\":\"" + mode + "\",\"url\":\"" + MOJANG + "\",\"changedAt\":" + changedAt + "}";
    }

    /** URLs de capa y elytra, en forma record y en forma Map. */
    String capes() {
        // The record form is unpacked from the already rewritten packed property.
        Property packed = (Property) CapeHook.rewritePacked(sessions.getPackedTextures(owner), owner);
        var record = (MinecraftProfileTextures) CapeHook.rewriteTextures(sessions.unpackTextures(packed), packed);
        @SuppressWarnings("unchecked")
        var map = (Map<Type, ?>) CapeHook.rewriteMap(sessions.getTextures(owner, false), owner);
        // Format "cape elytra | cape elytra", with "-" for a missing texture.
        return url(record.cape()) + " " + url(record.elytra()) + " | " + url(map.get(Type.CAPE)) + " " + url(map.get(Type.ELYTRA));
    }

    static String url(Object texture) {
        return texture == null ? "-" : ((com.mojang.authlib.minecraft.MinecraftProfileTexture) texture).getUrl();
    }

    @Test
    void ownersEquippedCapeGoesToCapeAndElytraWithoutNetwork() throws Exception {
        // The owner's equipped cape comes from the state file, so the fetch counter stays at 0.
        write(equipped("http://c/x.png"));
        assertEquals("http://c/x.png http://c/x.png | http://c/x.png http://c/x.png", capes());
        assertEquals(0, fetches.get());
    }

    @Test
    void mojangChoiceAppliesOnlyWhenFreshAndNothingIsEquipped() throws Exception {
        // changedAt exactly FRESHNESS_MS before start still applies, and the chosen URL goes to
        // cape and elytra.
        write(choice("cape", STARTED - MojangChoice.FRESHNESS_MS));
        assertEquals(MOJANG + " " + MOJANG + " | " + MOJANG + " " + MOJANG, capes());
        // A fresh "none" choice removes both, including the game's own cape.
        write(choice("none", STARTED + 5));
        assertEquals("- - | - -", capes());
        // One millisecond older than the window: the choice is ignored and the original game cape
        // returns, without elytra.
        write(choice("none", STARTED - MojangChoice.FRESHNESS_MS - 1));
        assertEquals("game - | game -", capes());
        // An equipped cape wins over a fresh choice.
        write(equipped("http://c/x.png") + choice("none", STARTED));
        assertEquals("http://c/x.png http://c/x.png | http://c/x.png http://c/x.png", capes());
    }

    @Test
    void aStateChangeIsFollowedByMtimeAndStampsThePackedName() throws Exception {
        write(equipped("http://c/one.png"));
        // The name suffix equals the state file's current mtime.
        assertEquals("textures@jalrinex-" + mtime,
                ((Property) CapeHook.rewritePacked(sessions.getPackedTextures(owner), owner)).name());
        // After another write the suffix moves to the new mtime and the new URL is served.
        write(equipped("http://c/two.png"));
        assertEquals("textures@jalrinex-" + mtime,
                ((Property) CapeHook.rewritePacked(sessions.getPackedTextures(owner), owner)).name());
        assertTrue(capes().startsWith("http://c/two.png"));
        // Profiles other than the owner keep the plain "textures" name.
        GameProfile other = profile("1".repeat(32));
        assertEquals("textures", ((Property) CapeHook.rewritePacked(sessions.getPackedTextures(other), other)).name());
    }
}
