package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.class_310;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in del juego: hace solo la parte del host que el agente necesita. Imprime
 * {@code fabric.systemLibraries}, resuelve las texturas de cada UUID de la línea de comandos
 * una vez en un hilo de trabajo y luego, en el hilo "Render thread", una vez por ronda
 * (una por segundo), corriendo entre rondas las tareas encoladas para el render.
 * Uso: {@code Main [--seconds N] <uuid>...}. No es el juego real.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        System.out.println("[game] fabric.systemLibraries=" + System.getProperty("fabric.systemLibraries"));
        Thread.currentThread().setName("Render thread");
        RenderSystem.initRenderThread();
        new class_310();

        int seconds = 3;
        List<GameProfile> profiles = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--seconds")) {
                seconds = Integer.parseInt(args[++i]);
            } else {
                profiles.add(profile(args[i], profiles.size()));
            }
        }
        YggdrasilMinecraftSessionService sessions = new YggdrasilMinecraftSessionService();

        Thread worker = new Thread(() -> profiles.forEach(p -> resolve(sessions, p)), "Worker-Main-1");
        worker.start();
        worker.join();

        for (int round = 1; round <= seconds; round++) {
            System.out.println("[game] round " + round);
            profiles.forEach(p -> resolve(sessions, p));
            long next = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < next) {
                RenderSystem.replayQueue();
                Thread.sleep(50);
            }
        }
    }

    /** Perfil con la propiedad {@code textures}: profileId y la URL de la skin, en JSON Base64. */
    private static GameProfile profile(String raw, int n) {
        String hex = raw.replace("-", "");
        UUID id = UUID.fromString(hex.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
        GameProfile profile = new GameProfile(id, "Player" + n);
        String json = "{\"profileId\":\"" + hex + "\",\"profileName\":\"Player" + n + "\",\"textures\":"
                + "{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/skin" + hex + "\"}}}";
        profile.getProperties().put("textures", new Property("textures",
                Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), null));
        return profile;
    }

    private static void resolve(YggdrasilMinecraftSessionService sessions, GameProfile profile) {
        Property packed = sessions.getPackedTextures(profile);
        MinecraftProfileTextures record = sessions.unpackTextures(packed);
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> map = sessions.getTextures(profile, false);
        System.out.println("[game] " + Thread.currentThread().getName() + " " + profile.getId()
                + " property=" + packed.name()
                + " record skin=" + url(record.skin()) + " cape=" + url(record.cape()) + " elytra=" + url(record.elytra())
                + " map skin=" + url(map.get(MinecraftProfileTexture.Type.SKIN))
                + " cape=" + url(map.get(MinecraftProfileTexture.Type.CAPE))
                + " elytra=" + url(map.get(MinecraftProfileTexture.Type.ELYTRA)));
    }

    private static String url(MinecraftProfileTexture texture) {
        return texture == null ? "-" : texture.getUrl();
    }
}
