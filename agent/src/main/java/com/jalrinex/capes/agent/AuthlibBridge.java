package com.jalrinex.capes.agent;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Toques mínimos a objetos de authlib (Property, MinecraftProfileTextures, GameProfile)
 * por reflexión: el agente los recibe como {@code Object} desde el método original.
 *
 * <p>Todo se resuelve por nombre contra la clase concreta que llega en runtime, con
 * fallbacks entre las formas posibles de cada accesor (getter clásico vs accesor de record).
 */
final class AuthlibBridge {

    private static final String TEXTURE = "com.mojang.authlib.minecraft.MinecraftProfileTexture";

    private AuthlibBridge() {}

    /** Invoca el primer método existente sin argumentos entre los candidatos. */
    private static Object call(Object target, String... names) throws ReflectiveOperationException {
        // Names are tried in order, and the first public no-arg method wins, including inherited
        // ones; for example, "value" beats "getValue" when both exist.
        for (String n : names) {
            try {
                // Only a missing method moves on to the next name; an exception thrown by the
                // invoked method propagates as InvocationTargetException.
                return target.getClass().getMethod(n).invoke(target);
            } catch (NoSuchMethodException ignored) {
                /* siguiente candidato */
            }
        }
        // Reached when no candidate exists; the message lists all names, for example
        // "Foo#value|getValue".
        throw new NoSuchMethodException(target.getClass().getName() + "#" + String.join("|", names));
    }

    /** Id del dueño, normalizado, según el {@code profileId} del payload {@code value} de un property. */
    static String profileIdFromProperty(Object property) throws ReflectiveOperationException {
        Object value = call(property, "value", "getValue");
        // A null or non-String value yields a null owner id.
        if (!(value instanceof String encoded)) return null;
        // The MIME decoder tolerates line breaks; malformed Base64 throws IllegalArgumentException
        // to the caller.
        byte[] decoded = Base64.getMimeDecoder().decode(encoded);
        Map<String, Object> json = MiniJson.parseObject(new String(decoded, StandardCharsets.UTF_8));
        return CapeState.normalizeUuid(MiniJson.str(json, "profileId"));
    }

    /** Id del dueño de un {@code GameProfile}, normalizado. */
    static String profileIdFromGameProfile(Object gameProfile) throws ReflectiveOperationException {
        Object id = call(gameProfile, "getId", "id");
        // A null id yields null; otherwise its toString form is normalized.
        return id == null ? null : CapeState.normalizeUuid(id.toString());
    }

    /**
     * Copia de {@code property} con {@code suffix} agregado al nombre, conservando
     * valor y firma. Devuelve {@code null} si nombre o valor no son {@code String}.
     */
    static Object withNameSuffix(Object property, String suffix) throws ReflectiveOperationException {
        Object name = call(property, "name", "getName");
        Object value = call(property, "value", "getValue");
        Object signature = call(property, "signature", "getSignature");
        // All three accessors must exist before this check, or the call throws; signature may be
        // null and is passed through unchanged.
        if (!(name instanceof String n) || !(value instanceof String v)) return null;
        // Requires a public (String, String, String) constructor on the concrete Property class.
        var ctor = property.getClass().getConstructor(String.class, String.class, String.class);
        return ctor.newInstance(n + suffix, v, signature);
    }

    /**
     * Devuelve un {@code MinecraftProfileTextures} con la cape apuntando a {@code url},
     * conservando skin y demás. Si ya es esa cape, devuelve el mismo objeto.
     */
    static Object withCape(Object result, String url, ClassLoader loader) throws ReflectiveOperationException {
        if (result == null) return null;
        // Loaded without initialization through the patched class's loader, so the == comparisons
        // against constructor parameters use the same Class object as authlib.
        Class<?> texture = Class.forName(TEXTURE, false, loader);

        // Según la versión de authlib el resultado es un Map o un record de 4 campos;
        // detectar por tipo hace al hook independiente de la versión.
        if (result instanceof Map<?, ?> map) return withCapeInMap(map, url, texture);
        return withCapeInRecord(result, url, texture);
    }

    /** Devuelve un {@code MinecraftProfileTextures} sin entradas CAPE/ELYTRA. */
    static Object withoutCape(Object result, ClassLoader loader) throws ReflectiveOperationException {
        if (result == null) return null;
        Class<?> texture = Class.forName(TEXTURE, false, loader);
        if (result instanceof Map<?, ?> map) return withoutCapeInMap(map, texture);
        return withoutCapeInRecord(result, texture);
    }

    private static Object withoutCapeInMap(Map<?, ?> map, Class<?> texture) throws ReflectiveOperationException {
        Class<?> typeClass = Class.forName(
                "com.mojang.authlib.minecraft.MinecraftProfileTexture$Type", false, texture.getClassLoader());
        // CAPE is required, while ELYTRA may be absent from the enum and is then simply skipped.
        Object capeKey = enumConstant(typeClass, "CAPE");
        Object elytraKey = enumConstant(typeClass, "ELYTRA");
        if (capeKey == null) throw new NoSuchFieldException("Type.CAPE");

        // Nada que quitar: ya está sin capa. Devolver el mismo objeto evita copiar el Map.
        if (!map.containsKey(capeKey) && (elytraKey == null || !map.containsKey(elytraKey))) return map;
        // The original map is never modified; the result is always a mutable HashMap, whatever the
        // source type was.
        Map<Object, Object> copy = new HashMap<>(map);
        copy.remove(capeKey);   // fuera la capa
        if (elytraKey != null) copy.remove(elytraKey);   // y la textura de elytra
        return copy;
    }

    private static Object withoutCapeInRecord(Object result, Class<?> texture) throws ReflectiveOperationException {
        // Both the cape and elytra accessors must exist, or this throws; when both return null,
        // the same record is returned.
        if (call(result, "cape") == null && call(result, "elytra") == null) return result; // ya sin capa

        Object skin = call(result, "skin");
        Object signatureState = call(result, "signatureState");
        for (var ctor : result.getClass().getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            // Only the first three parameter types are checked, and the first matching public
            // constructor is used.
            if (params.length == 4 && params[0] == texture && params[1] == texture && params[2] == texture) {
                return ctor.newInstance(skin, null, null, signatureState); // sin capa ni elytra
            }
        }
        throw new NoSuchMethodException("constructor (skin, cape, elytra, signatureState) de "
                + result.getClass().getName());
    }

    private static Object newTexture(Class<?> texture, String url) throws ReflectiveOperationException {
        // Constructor (url, metadata), sin metadata.
        return texture.getConstructor(String.class, Map.class).newInstance(url, null);
    }

    /**
     * Returns null instead of throwing when the constant is missing, which lets ELYTRA be
     * optional.
     */
    private static Object enumConstant(Class<?> enumClass, String name) {
        for (Object c : enumClass.getEnumConstants()) {
            if (((Enum<?>) c).name().equals(name)) return c;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object withCapeInMap(Map<?, ?> map, String url, Class<?> texture)
            throws ReflectiveOperationException {
        Class<?> typeClass = Class.forName(
                "com.mojang.authlib.minecraft.MinecraftProfileTexture$Type", false, texture.getClassLoader());
        Object capeKey = enumConstant(typeClass, "CAPE");
        Object elytraKey = enumConstant(typeClass, "ELYTRA");
        if (capeKey == null) throw new NoSuchFieldException("Type.CAPE");

        Object current = map.get(capeKey);
        // Only CAPE is compared, so a matching CAPE returns the map as-is even if ELYTRA differs.
        if (current != null && url.equals(call(current, "getUrl"))) return map; // ya parcheado

        Object cape = newTexture(texture, url);
        Map<Object, Object> copy = new HashMap<>(map);
        copy.put(capeKey, cape);
        // The same texture instance goes under both keys.
        if (elytraKey != null) copy.put(elytraKey, cape); // la elytra comparte la URL de la capa
        return copy;
    }

    private static Object withCapeInRecord(Object result, String url, Class<?> texture)
            throws ReflectiveOperationException {
        Object current = call(result, "cape");
        // Only the cape URL is compared; elytra is not checked.
        if (current != null && url.equals(call(current, "getUrl"))) return result; // ya parcheado

        Object cape = newTexture(texture, url);
        Object skin = call(result, "skin");
        Object signatureState = call(result, "signatureState");

        // Constructor (skin, cape, elytra, signatureState) del record.
        for (var ctor : result.getClass().getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == 4 && params[0] == texture && params[1] == texture && params[2] == texture) {
                return ctor.newInstance(skin, cape, cape, signatureState); // elytra comparte la URL
            }
        }
        throw new NoSuchMethodException("constructor (skin, cape, elytra, signatureState) de "
                + result.getClass().getName());
    }
}
