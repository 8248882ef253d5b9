package com.jalrinex.capes.agent;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Feeds real and fixture class bytes to AuthlibTransformer. A patched session service is defined
 * in a throwaway class loader and called to see the hook stamp its result; a fixture whose methods
 * only look like targets must come back unpatched; and the silence watchdog must log its warning
 * once.
 */
class AuthlibTransformerTest {

    @TempDir
    Path dir;

    /** Métodos con nombre y descriptor de las reglas que no se deben tocar. */
    static class Unmatched {
        /**
         * Reassigns its parameter, so the test expects it left alone despite the matching name and
         * descriptor.
         */
        public MinecraftProfileTextures unpackTextures(Property property) {
            property = null;
            return null;
        }

        /**
         * Static, so it is expected to stay untouched as well.
         */
        public static Property getPackedTextures(GameProfile profile) {
            return null;
        }
    }

    static byte[] bytes(Class<?> type) throws IOException {
        // Reads the class file from the classpath by its binary name.
        try (InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    @Test
    void patchedSessionServiceRunsEveryReturnThroughCapeHook() throws Exception {
        AuthlibTransformer.Patched patched = AuthlibTransformer.patch(bytes(YggdrasilMinecraftSessionService.class));
        assertEquals(EnumSet.allOf(AuthlibTransformer.Rule.class), patched.rules());

        String name = YggdrasilMinecraftSessionService.class.getName();
        // Defines only the patched class and delegates every other name, so GameProfile and
        // Property remain the types the test uses and the cast on the result works.
        Class<?> type = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                return n.equals(name) ? defineClass(n, patched.bytes(), 0, patched.bytes().length)
                        : super.loadClass(n, resolve);
            }
        }.loadClass(name);
        Path state = dir.resolve("capes-state.json");
        Files.writeString(state, "{\"ownerUuid\":\"" + CapeHookTest.OWNER + "\"}");
        // A lookup that always reports no cape, so only the state file can affect the owner.
        CapeHook.init(state, new CapeLookup(uuid -> CapeApi.Result.noCape()));
        Object property = type.getMethod("getPackedTextures", GameProfile.class)
                .invoke(type.getConstructor().newInstance(), CapeHookTest.profile(CapeHookTest.OWNER));
        // The stamp shows getPackedTextures now returns through the hook.
        assertEquals("textures@jalrinex-" + Files.getLastModifiedTime(state).toMillis(), ((Property) property).name());
    }

    @Test
    void methodsThatStoreIntoTheFirstParameterOrAreStaticStayUntouched() throws Exception {
        // null means no rule matched and the bytes stay as they were.
        assertNull(AuthlibTransformer.patch(bytes(Unmatched.class)));
    }

    @Test
    void silenceWatchdogWarnsOnceWhenAuthlibClassesMatchNothing() throws Exception {
        Path log = dir.resolve("agent.log");
        AgentLog.init(log);
        AuthlibTransformer transformer = new AuthlibTransformer();
        // An authlib-package class matching nothing is not transformed.
        assertNull(transformer.transform(null, "com/mojang/authlib/Unmatched", null, null, bytes(Unmatched.class)));
        transformer.startSilenceWatchdog(10, 5);
        // Gives the watchdog time to run before the direct check below.
        Thread.sleep(300);
        // Expects false once the watchdog has already warned, and exactly one warning line in the
        // log.
        assertFalse(transformer.warnIfNothingPatched());
        assertEquals(1, Files.readAllLines(log).stream().filter(l -> l.contains("WARN ninguna clase")).count());
    }
}
