package com.mojang.authlib.minecraft;

import com.mojang.authlib.SignatureState;

/** Stand-in de la forma record de las texturas de un perfil en authlib. No es authlib real. */
public record MinecraftProfileTextures(MinecraftProfileTexture skin, MinecraftProfileTexture cape,
                                       MinecraftProfileTexture elytra, SignatureState signatureState) {
}
