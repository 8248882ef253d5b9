package com.mojang.authlib.properties;

/** Stand-in de la propiedad de un perfil de authlib (nombre, valor Base64 y firma). No es authlib real. */
public record Property(String name, String value, String signature) {
}
