/*
 * Decodes a profile's Base64 textures JSON into skin, cape and elytra entries, as a record or a
 * map.
 */
package com.mojang.authlib.yggdrasil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.SignatureState;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in del servicio de sesión de authlib: solo los tres métodos que el agente
 * instrumenta, decodificando la propiedad {@code textures} del perfil. No es authlib real.
 */
public class YggdrasilMinecraftSessionService {

    public Property getPackedTextures(GameProfile profile) {
        return profile.getProperties().get("textures");
    }

    public MinecraftProfileTextures unpackTextures(Property packed) {
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures = decode(packed);
        // Any non-null signature counts as SIGNED without verification, whereas authlib verifies
        // it.
        return new MinecraftProfileTextures(textures.get(MinecraftProfileTexture.Type.SKIN),
                textures.get(MinecraftProfileTexture.Type.CAPE), textures.get(MinecraftProfileTexture.Type.ELYTRA),
                packed.signature() == null ? SignatureState.UNSIGNED : SignatureState.SIGNED);
    }

    /**
     * requireSecure is ignored here, unlike authlib, which checks the signature.
     */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile,
                                                                                  boolean requireSecure) {
        Property packed = profile.getProperties().get("textures");
        return packed == null ? new EnumMap<>(MinecraftProfileTexture.Type.class) : decode(packed);
    }

    /** {@code textures.<TYPE>.url} del JSON Base64 de la propiedad. */
    private static Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> decode(Property packed) {
        String json = new String(Base64.getDecoder().decode(packed.value()), StandardCharsets.UTF_8);
        JsonObject textures = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures");
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> out = new EnumMap<>(MinecraftProfileTexture.Type.class);
        for (MinecraftProfileTexture.Type type : MinecraftProfileTexture.Type.values()) {
            if (textures != null && textures.has(type.name())) {
                String url = textures.getAsJsonObject(type.name()).get("url").getAsString();
                out.put(type, new MinecraftProfileTexture(url, null));
            }
        }
        return out;
    }
}
