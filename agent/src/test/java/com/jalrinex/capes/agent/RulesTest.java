package com.jalrinex.capes.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Unit checks for the plain validators: MiniJson parsing, CapeInfo and MojangChoice validation,
 * CapeState loading with field-by-field fallback, and the state path chosen per platform or by
 * override.
 */
class RulesTest {

    static final String SHA = "a".repeat(64);

    @Test
    void miniJsonReadsNestingEscapesAndNumbersAndRejectsMalformedText() {
        // Outer whitespace, nested arrays, every literal and several escapes in one document.
        Map<String, Object> root = MiniJson.parseObject(
                " {\"a\": {\"b\": [1, -2.5e1, true, false, null, \"x\"]}, \"s\": \"q\\\"\\\\\\/\\n\\u00e9\", \"n\": 0} ");
        // Numbers come back as Doubles, e.g. -2.5e1 as -25.0; the null and string elements follow
        // the four compared ones.
        assertEquals(List.of(1.0, -25.0, true, false), ((List<?>) MiniJson.obj(root, "a").get("b")).subList(0, 4));
        assertEquals("q\"\\/\n\u00e9", MiniJson.str(root, "s"));
        assertEquals(0.0, MiniJson.num(root, "n"));
        // Typed accessors return null on a type mismatch or a missing key rather than throwing.
        assertNull(MiniJson.str(root, "n"));
        assertNull(MiniJson.obj(root, "s"));
        assertNull(MiniJson.num(root, "missing"));
        for (String bad : List.of("[1]", "{\"a\":}", "{\"a\":1,}", "{\"a\":1} x", "{\"a\":\"\\q\"}",
                "{\"a\":\"\\u12\"}", "{\"a\":01}", "{\"a\":\"open", "{a:1}", "")) {
            assertThrows(RuntimeException.class, () -> MiniJson.parseObject(bad), bad);
        }
    }

    @Test
    void capeInfoValidation() {
        // Null slug and name become empty, an unknown kind becomes static, and a frame count of 0
        // becomes null.
        assertEquals(new CapeInfo("c-1", "", "", SHA, "https://h/c.png", "static", null),
                CapeInfo.validated("c-1", null, null, SHA, "https://h/c.png", "weird", 0));
        // Animated needs a positive frame count; with -1 the cape is not animated.
        assertTrue(CapeInfo.validated("c", "", "", SHA, "http://h", "animated", 3).isAnimated());
        assertFalse(CapeInfo.validated("c", "", "", SHA, "http://h", "animated", -1).isAnimated());
        // A slash in the id, an uppercase digest or a non-HTTP URL each invalidate the whole cape.
        assertNull(CapeInfo.validated("c/1", "", "", SHA, "http://h"));
        assertNull(CapeInfo.validated("c", "", "", SHA.toUpperCase(), "http://h"));
        assertNull(CapeInfo.validated("c", "", "", SHA, "ftp://h"));
    }

    @Test
    void mojangChoiceValidationAndFreshness() {
        String url = "https://textures.minecraft.net/texture/" + "0f".repeat(16);
        // changedAt is truncated, 5.9 to 5.
        assertEquals(new MojangChoice(MojangChoice.Mode.CAPE, url, 5), MojangChoice.validated("cape", url, 5.9));
        // For mode none the URL is dropped.
        assertEquals(new MojangChoice(MojangChoice.Mode.NONE, null, 5), MojangChoice.validated("none", "x", 5.0));
        // A query string, another host or an unknown mode is rejected, as is a changedAt of zero,
        // NaN or missing.
        assertNull(MojangChoice.validated("cape", url + "?a", 5.0));
        assertNull(MojangChoice.validated("cape", "https://evil.net/texture/" + "0f".repeat(16), 5.0));
        assertNull(MojangChoice.validated("other", url, 5.0));
        assertNull(MojangChoice.validated("none", null, 0.0));
        assertNull(MojangChoice.validated("none", null, Double.NaN));
        assertNull(MojangChoice.validated("none", null, null));
        // With changedAt 400000, appliesTo(1000000) holds and appliesTo(1000001) does not, so the
        // edge is inclusive.
        MojangChoice choice = MojangChoice.validated("none", null, 400_000.0);
        assertTrue(choice.appliesTo(1_000_000));
        assertFalse(choice.appliesTo(1_000_001));
    }

    @Test
    void stateLoadFallsBackOnCorruptAndPartialFiles(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("capes-state.json");
        // A missing file, blank text and truncated JSON all load as the empty state.
        assertEquals(CapeState.empty(), CapeState.load(file));
        Files.writeString(file, "  ");
        assertEquals(CapeState.empty(), CapeState.load(file));
        Files.writeString(file, "{\"ownerUuid\": ");
        assertEquals(CapeState.empty(), CapeState.load(file));
        // Bad fields fall back one by one: the ftp API base becomes the default, the dashed
        // uppercase owner is normalized to 32 lowercase hex, the cape with a short digest is
        // dropped, and the choice without a URL is kept.
        Files.writeString(file, "{\"apiBaseUrl\":\"ftp://x\",\"ownerUuid\":\"0F5E3C9A-7B2D-4E61-A8C3-D5F7E9B1A2C4\","
                + "\"equippedCape\":{\"capeId\":\"c\",\"sha256\":\"short\",\"publicUrl\":\"http://h\"},"
                + "\"mojangChoice\":{\"mode\":\"none\",\"changedAt\":7}}");
        assertEquals(new CapeState(CapeState.DEFAULT_API, "0f5e3c9a7b2d4e61a8c3d5f7e9b1a2c4", null,
                new MojangChoice(MojangChoice.Mode.NONE, null, 7)), CapeState.load(file));
        // An invalid owner becomes null while the rest still loads, and frameCount 2.9 is
        // truncated to 2.
        Files.writeString(file, "{\"apiBaseUrl\":\"http://api\",\"ownerUuid\":\"nope\",\"equippedCape\":{\"capeId\":\"c\","
                + "\"sha256\":\"" + SHA + "\",\"publicUrl\":\"http://h\",\"kind\":\"animated\",\"frameCount\":2.9}}");
        assertEquals(new CapeState("http://api", null, new CapeInfo("c", "", "", SHA, "http://h", "animated", 2)),
                CapeState.load(file));
    }

    @Test
    void statePathPerPlatformAndOverride() {
        Path tail = Paths.get(".ethernalclient", "capes-state.json");
        Map<String, String> win = Map.of("os.name", "Windows 11", "user.home", "/home/u");
        // Windows uses APPDATA when it is set and not blank, otherwise the home directory.
        assertEquals(Paths.get("/appdata").resolve(tail),
                CapeState.resolvePath(Map.of("APPDATA", "/appdata")::get, win::get));
        assertEquals(Paths.get("/home/u").resolve(tail), CapeState.resolvePath(Map.of("APPDATA", " ")::get, win::get));
        // A Mac os.name puts the file under Library/Application Support in the home directory.
        assertEquals(Paths.get("/home/u", "Library", "Application Support").resolve(tail),
                CapeState.resolvePath(Map.<String, String>of()::get, Map.of("os.name", "Mac OS X", "user.home", "/home/u")::get));
        // An empty override is ignored, so Linux falls back to the home directory.
        assertEquals(Paths.get("/home/u").resolve(tail),
                CapeState.resolvePath(Map.of("JALRINEX_CAPES_STATE", "")::get, Map.of("os.name", "Linux", "user.home", "/home/u")::get));
        // A non-empty override is taken as the full file path.
        assertEquals(Paths.get("/s/state.json"),
                CapeState.resolvePath(Map.of("JALRINEX_CAPES_STATE", "/s/state.json")::get, win::get));
    }
}
