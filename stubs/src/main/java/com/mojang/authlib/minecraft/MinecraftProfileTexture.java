package com.mojang.authlib.minecraft;

import java.util.Map;

/** Stand-in de una textura de perfil de authlib: URL (los metadatos no se guardan). No es authlib real. */
public class MinecraftProfileTexture {

    public enum Type { SKIN, CAPE, ELYTRA }

    private final String url;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
