/*
 * Runs the packaged agent jar as -javaagent of a replacement game main class in a child JVM and
 * checks the output it prints. Before each test a temp data directory gets four 2x1 PNGs, a stub
 * cape API is started on it, a cape record for OTHER is written there and a state file names OWNER
 * with an equipped animated cape. game() launches the child with that state path and returns its
 * merged output, which capes() and the regexes then parse. The stub server is stopped after each
 * test.
 */
package com.jalrinex.capes.agent;

import com.jalrinex.capes.stubs.CapeApiServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** El jar empaquetado como {@code -javaagent} del juego de reemplazo, en una JVM hija. */
class AgentIT {

    static final String OWNER = "0f5e3c9a7b2d4e61a8c3d5f7e9b1a2c4";
    static final String OTHER = "6a1b2c3d4e5f47a8b9c0d1e2f3a4b5c6";
    static final String NOBODY = "3c2b1a0f9e8d47c6b5a4f3e2d1c0b9a8";
    /**
     * Made absolute because the child prints fabric.systemLibraries and the tests compare that
     * text with this exact path.
     */
    static final String JAR = Path.of(System.getProperty("agent.jar")).toAbsolutePath().toString();

    @TempDir
    Path dir;
    HttpServer api;
    String files;
    Path state;
    final Map<String, String> env = new HashMap<>();

    @BeforeEach
    void start() throws Exception {
        Path capes = Files.createDirectories(dir.resolve("data/files/c"));
        // Only pixel (0,0) gets a color, so each file is told apart by its first pixel; the first
        // three become frames anim-0000 to anim-0002, the yellow one static.png.
        int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
        for (int i = 0; i < colors.length; i++) {
            BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, colors[i]);
            ImageIO.write(image, "png", capes.resolve(i == 3 ? "static.png" : "anim-000" + i + ".png").toFile());
        }
        // Port 0 lets the system choose a free port, read back for the base URL.
        api = CapeApiServer.start(0, dir.resolve("data"));
        String base = "http://127.0.0.1:" + api.getAddress().getPort();
        files = base + "/c/";
        // A well-formed 64-character lowercase hex digest shared by both cape records.
        String sha = "\"sha256\":\"" + "a".repeat(64) + "\"";
        Files.createDirectories(dir.resolve("data/capes"));
        // OTHER's cape reaches the game only through the stub server, as a static cape at
        // static.png.
        Files.writeString(dir.resolve("data/capes/" + OTHER + ".json"),
                "{\"id\":\"s\"," + sha + ",\"public_url\":\"" + files + "static.png\",\"kind\":\"static\"}");
        state = Files.createDirectories(dir.resolve("state")).resolve("capes-state.json");
        // OWNER's cape comes only from the state file: animated, three frames, first frame
        // anim-0000.png.
        Files.writeString(state, "{\"apiBaseUrl\":\"" + base + "\",\"ownerUuid\":\"" + OWNER + "\",\"equippedCape\":"
                + "{\"capeId\":\"a\"," + sha + ",\"publicUrl\":\"" + files + "anim-0000.png\",\"kind\":\"animated\",\"frameCount\":3}}");
    }

    @AfterEach
    void stop() {
        api.stop(0);
    }

    /** Salida del juego con el agente; los UUIDs se resuelven en el worker y en 2 rondas del render. */
    String game(String... jvmArgs) throws Exception {
        // Keeps only the stub, gson, guava and failureaccess entries of the test classpath, so the
        // child gets the stub game and its libraries but not the test classes.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> e.matches(".*(stubs|gson|guava|failureaccess).*")).collect(Collectors.joining(File.pathSeparator));
        // Runs the child on the same JDK as the test itself.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmArgs));
        command.addAll(List.of("-javaagent:" + JAR, "-cp", classPath, "net.minecraft.client.main.Main",
                "--seconds", "2", OWNER, OTHER, NOBODY));
        // Merges stderr into stdout so lines the agent writes to stderr land in the same output.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("JALRINEX_CAPES_STATE", state.toString());
        // Drops any inherited off switch so only a test's env map can set it; putAll runs after,
        // so those values win.
        builder.environment().remove("JALRINEX_CAPES_DISABLE");
        builder.environment().putAll(env);
        Process process = builder.start();
        // Reads all output before waiting, so the child cannot stall on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with the full output as message.
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    static String capes(String out, String thread, String uuid) {
        // Dashes the 32-hex UUID into 8-4-4-4-12 form and captures the property name plus cape and
        // elytra URLs of both the record form and the map form on one printed line.
        Matcher m = Pattern.compile("\\[game] " + thread + " " + uuid.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})",
                "$1-$2-$3-$4-$5") + " property=(\\S+) record skin=\\S+ (cape=\\S+ elytra=\\S+) map skin=\\S+ (cape=\\S+ elytra=\\S+)").matcher(out);
        assertTrue(m.find(), out);
        // E.g. "textures cape=- elytra=- | cape=- elytra=-" for a player without a cape.
        return m.group(1) + " " + m.group(2) + " | " + m.group(3);
    }

    @Test
    void theAgentAttachesPatchesAuthlibAndAppliesEveryCape() throws Exception {
        String out = game();
        assertTrue(out.contains("[game] fabric.systemLibraries=" + JAR + "\n"), out);
        String anim = "cape=" + files + "anim-0000.png elytra=" + files + "anim-0000.png";
        // The owner's property name must carry the state file's modification time in milliseconds.
        String stamp = "textures@jalrinex-" + Files.getLastModifiedTime(state).toMillis();
        // The animated cape's first frame serves as both cape and elytra, in both forms.
        assertEquals(stamp + " " + anim + " | " + anim, capes(out, "Worker-Main-1", OWNER));
        String other = "cape=" + files + "static.png elytra=" + files + "static.png";
        assertEquals("textures " + other + " | " + other, capes(out, "Worker-Main-1", OTHER));
        assertEquals("textures " + other + " | " + other, capes(out, "Render thread", OTHER));
        assertEquals("textures cape=- elytra=- | cape=- elytra=-", capes(out, "Render thread", NOBODY));

        for (String kind : List.of("capes", "elytra")) {
            // Each upload names a 40-hex texture id; the distinct first pixels, in order, must be
            // exactly red, green and blue as opaque ARGB (0xff0000 prints as ffff0000), for both
            // kinds.
            Matcher m = Pattern.compile("upload minecraft:" + kind + "/[0-9a-f]{40} 2x1 pixel0=(\\w+)").matcher(out);
            List<String> pixels = new ArrayList<>();
            while (m.find()) {
                pixels.add(m.group(1));
            }
            assertEquals(List.of("ffff0000", "ff00ff00", "ff0000ff"), pixels.stream().distinct().toList(), out);
        }
        // The agent log is expected next to the state file.
        String log = Files.readString(state.resolveSibling("jalrinex-cape-agent.log"));
        assertTrue(log.contains("INFO agente iniciado"), log);
        assertTrue(log.contains("hook [UNPACK, PACKED, GET_TEXTURES] aplicado en com/mojang/authlib/yggdrasil/YggdrasilMinecraftSessionService"), log);
    }

    @Test
    void aJarAlreadyInFabricSystemLibrariesIsNotAddedTwice() throws Exception {
        // JAR is already second in the list, so the printed value must stay unchanged.
        String libraries = "/lib/a.jar" + File.pathSeparator + JAR;
        assertTrue(game("-Dfabric.systemLibraries=" + libraries).contains("[game] fabric.systemLibraries=" + libraries + "\n"));
    }

    @Test
    void theOffSwitchLeavesTheGameAlone() throws Exception {
        // Covers the system property and the environment switch; with either, no library entry is
        // added, no cape is applied and no log file appears.
        for (String out : List.of(game("-Djalrinex.capes.disable=true"), offByEnv())) {
            assertTrue(out.contains("[game] fabric.systemLibraries=null"), out);
            assertEquals("textures cape=- elytra=- | cape=- elytra=-", capes(out, "Render thread", OWNER));
            assertEquals("textures cape=- elytra=- | cape=- elytra=-", capes(out, "Worker-Main-1", OTHER));
            assertFalse(Files.exists(state.resolveSibling("jalrinex-cape-agent.log")));
        }
    }

    String offByEnv() throws Exception {
        // JUnit builds a fresh test instance per method by default, so this entry does not carry
        // into other tests.
        env.put("JALRINEX_CAPES_DISABLE", "1");
        return game();
    }
}
