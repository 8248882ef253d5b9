/*
 * Animates a cape by downloading its numbered PNG frames and repeatedly re-uploading them into the
 * game's existing cape and elytra textures through reflection. ensureAnimating starts at most one
 * setup thread per frame-0 URL. setup downloads the frames, obtains the shared reflective instance
 * (built once, lazily), predicts the texture identifiers and starts a daemon loop. The loop hands
 * each frame to the render thread, either by running the upload directly or by queuing a proxy
 * render call, and then sleeps. State shared across calls is the STARTED map, the SHARED instance
 * and the upload error counter.
 */
package com.jalrinex.capes.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class CapeAnimator {

    /**
     * Keys are frame-0 URLs, and entries are never removed, so each URL gets exactly one setup
     * attempt for the life of the process, even when that attempt fails.
     */
    private static final ConcurrentHashMap<String, Boolean> STARTED = new ConcurrentHashMap<>();

    /**
     * volatile lets the unlocked fast path in getOrBootstrap see an instance that was fully built
     * and published under the class lock.
     */
    private static volatile CapeAnimator SHARED;

    /**
     * Obtained once at bootstrap; the texture manager is fetched from it again on every upload.
     */
    private final Object minecraftClientInstance;
    private final Method getTextureManager;
    private final Method textureManagerGetTexture;
    private final Method abstractTextureGetGlId;
    private final Method textureUtilPrepareImage;
    private final Method nativeImageRead;
    private final Method nativeImageUpload;
    private final Method nativeImageClose;
    private final Method nativeImageGetWidth;
    private final Method nativeImageGetHeight;
    private final Method identifierOf;
    private final Method renderSystemIsOnRenderThread;
    private final Method renderSystemRecordRenderCall;
    /**
     * Interface that the proxy in swapToFrame implements so work can be queued through
     * renderSystemRecordRenderCall.
     */
    private final Class<?> renderCallInterface;

    private CapeAnimator(Object minecraftClientInstance,
                         Method getTextureManager, Method textureManagerGetTexture,
                         Method abstractTextureGetGlId, Method textureUtilPrepareImage,
                         Method nativeImageRead, Method nativeImageUpload,
                         Method nativeImageClose, Method nativeImageGetWidth,
                         Method nativeImageGetHeight, Method identifierOf,
                         Method renderSystemIsOnRenderThread, Method renderSystemRecordRenderCall,
                         Class<?> renderCallInterface) {
        this.minecraftClientInstance = minecraftClientInstance;
        this.getTextureManager = getTextureManager;
        this.textureManagerGetTexture = textureManagerGetTexture;
        this.abstractTextureGetGlId = abstractTextureGetGlId;
        this.textureUtilPrepareImage = textureUtilPrepareImage;
        this.nativeImageRead = nativeImageRead;
        this.nativeImageUpload = nativeImageUpload;
        this.nativeImageClose = nativeImageClose;
        this.nativeImageGetWidth = nativeImageGetWidth;
        this.nativeImageGetHeight = nativeImageGetHeight;
        this.identifierOf = identifierOf;
        this.renderSystemIsOnRenderThread = renderSystemIsOnRenderThread;
        this.renderSystemRecordRenderCall = renderSystemRecordRenderCall;
        this.renderCallInterface = renderCallInterface;
    }

    /** Arranca la animación para una capa si todavía no se está animando. Idempotente por capa. */
    static void ensureAnimating(ClassLoader authlibLoader, CapeInfo cape) {
        String frame0Url = cape.publicUrl();
        // putIfAbsent returns null only for the first caller with a given URL, so concurrent calls
        // for the same cape start a single setup thread.
        if (STARTED.putIfAbsent(frame0Url, Boolean.TRUE) != null) {
            return;
        }
        Thread t = new Thread(() -> setup(authlibLoader, cape), "jalrinex-cape-animator-setup-" + cape.capeId());
        // The daemon thread keeps network downloads and reflection off the caller's thread and
        // does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Descarga todos los frames del sprite y arranca la animación sobre la textura del juego. */
    private static void setup(ClassLoader authlibLoader, CapeInfo cape) {
        try {
            List<byte[]> frames = downloadFrames(cape);
            // An empty list means even frame 0 could not be downloaded; frames must be non-empty
            // because the loop indexes modulo frames.size().
            if (frames.isEmpty()) {
                AgentLog.error("[cape-animator] " + cape.capeId()
                        + ": no se pudo descargar ningun frame", null);
                return;
            }
            AgentLog.info("[cape-animator] " + cape.capeId() + ": " + frames.size() + "/"
                    + cape.frameCount() + " frames descargados");

            // Bootstrap throws if the client instance is not available yet; the catch below only
            // logs it, and since STARTED keeps the URL, this cape is not retried.
            CapeAnimator animator = getOrBootstrap(authlibLoader);
            animator.start(cape.capeId(),
                    animator.predictIdentifiers(authlibLoader, cape.publicUrl()),
                    frames, 33);
        } catch (Throwable t) {
            AgentLog.error("[cape-animator] " + cape.capeId() + ": no se pudo arrancar", t);
        }
    }

    /**
     * Downloads frames 0 to total-1 in order and stops at the first failure, so the result is
     * always a contiguous prefix; a null frameCount means a single frame. Example: frameCount 5
     * with frame 3 failing yields frames 0, 1 and 2.
     */
    private static List<byte[]> downloadFrames(CapeInfo cape) {
        List<byte[]> frames = new ArrayList<>();
        String frame0Url = cape.publicUrl();
        Integer frameCount = cape.frameCount();
        int total = frameCount == null ? 1 : frameCount;
        for (int i = 0; i < total; i++) {
            byte[] data = downloadBytes(deriveFrameUrl(frame0Url, i));
            if (data == null) {
                break; /* sin más frames; la animación arranca con los conseguidos */
            }
            frames.add(data);
        }
        return frames;
    }

    /**
     * Frame URLs differ only by a four-digit zero-padded index: index 12 turns "-0000." into
     * "-0012.". If the frame-0 URL lacks "-0000.", replace changes nothing and every index
     * downloads the same URL.
     */
    private static String deriveFrameUrl(String frame0Url, int index) {
        if (index == 0) {
            return frame0Url;
        }
        String idx = String.format(Locale.ROOT, "%04d", index);
        return frame0Url.replace("-0000.", "-" + idx + ".");
    }

    /**
     * Returns the whole body for HTTP 200 and null for any other status or any exception.
     * HttpURLConnection follows redirects itself here, and the CapeApi timeouts apply to each
     * socket operation rather than to the whole download.
     */
    private static byte[] downloadBytes(String urlStr) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(CapeApi.CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CapeApi.READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", CapeApi.USER_AGENT);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) >= 0) {
                    out.write(buf, 0, read);
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block runs on every path, including the early null return for a non-200
            // status, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /* ────────────────────────── arranque por reflexión ────────────────────────── */

    private static CapeAnimator getOrBootstrap(ClassLoader seed) throws ReflectiveOperationException {
        // Double-checked locking: the volatile read avoids taking the lock once the instance
        // exists, and the re-check under the lock lets only one thread run bootstrap. If bootstrap
        // throws, SHARED stays null and a later call tries again.
        CapeAnimator cached = SHARED;
        if (cached != null) {
            return cached;
        }
        synchronized (CapeAnimator.class) {
            if (SHARED == null) {
                SHARED = bootstrap(seed);
            }
            return SHARED;
        }
    }

    private static final String MINECRAFT_CLIENT = "net.minecraft." + "class_310";
    private static final String TEXTURE_MANAGER = "net.minecraft." + "class_1060";
    private static final String ABSTRACT_TEXTURE = "net.minecraft." + "class_1044";
    private static final String NATIVE_IMAGE = "net.minecraft." + "class_1011";
    private static final String IDENTIFIER = "net.minecraft." + "class_2960";
    private static final String TEXTURE_UTIL = "com.mojang.blaze3d.platform.TextureUtil";
    private static final String RENDER_SYSTEM = "com.mojang.blaze3d.systems.RenderSystem";
    private static final String RENDER_CALL = "net.minecraft." + "class_4573";

    /**
     * Loads every class with initialize=false through the given loader and resolves every method
     * up front, so a missing class or method fails here with a ReflectiveOperationException
     * instead of inside the animation loop.
     */
    private static CapeAnimator bootstrap(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> minecraftClientClass = Class.forName(MINECRAFT_CLIENT, false, loader);
        Class<?> textureManagerClass = Class.forName(TEXTURE_MANAGER, false, loader);
        Class<?> abstractTextureClass = Class.forName(ABSTRACT_TEXTURE, false, loader);
        Class<?> textureUtilClass = Class.forName(TEXTURE_UTIL, false, loader);
        Class<?> nativeImageClass = Class.forName(NATIVE_IMAGE, false, loader);
        Class<?> identifierClass = Class.forName(IDENTIFIER, false, loader);
        Class<?> renderSystemClass = Class.forName(RENDER_SYSTEM, false, loader);
        Class<?> renderCallClass = Class.forName(RENDER_CALL, false, loader);

        Method getInstance = minecraftClientClass.getMethod("method_1551");
        Object mcInstance = getInstance.invoke(null);
        // A null result means the static getter found no client instance; failing here keeps a
        // null receiver out of every later upload.
        if (mcInstance == null) {
            throw new IllegalStateException(
                    "MinecraftClient.getInstance() devolvio null -- el juego no arranco todavia");
        }

        Method getTextureManager = minecraftClientClass.getMethod("method_1531");
        Method textureManagerGetTexture = textureManagerClass.getMethod("method_4619", identifierClass);
        Method abstractTextureGetGlId = abstractTextureClass.getMethod("method_4624");
        Method textureUtilPrepareImage = textureUtilClass.getMethod(
                "prepareImage", int.class, int.class, int.class);
        Method nativeImageRead = nativeImageClass.getMethod("method_4309", InputStream.class);
        Method nativeImageUpload = nativeImageClass.getMethod(
                "method_4301", int.class, int.class, int.class, boolean.class);
        Method nativeImageClose = nativeImageClass.getMethod("close");
        Method nativeImageGetWidth = nativeImageClass.getMethod("method_4307");
        Method nativeImageGetHeight = nativeImageClass.getMethod("method_4323");
        Method identifierOf = identifierClass.getMethod("method_60655", String.class, String.class);
        Method renderSystemIsOnRenderThread = renderSystemClass.getMethod("isOnRenderThread");
        Method renderSystemRecordRenderCall = renderSystemClass.getMethod("recordRenderCall", renderCallClass);

        return new CapeAnimator(mcInstance, getTextureManager, textureManagerGetTexture,
                abstractTextureGetGlId, textureUtilPrepareImage, nativeImageRead,
                nativeImageUpload, nativeImageClose, nativeImageGetWidth, nativeImageGetHeight,
                identifierOf, renderSystemIsOnRenderThread, renderSystemRecordRenderCall, renderCallClass);
    }

    /**
     * Each cape hash yields one identifier per directory, so every frame is written into both
     * textures.
     */
    private static final String[] TEXTURE_DIRS = {"capes", "elytra"};

    /**
     * Takes the last URL path segment without its extension as the hash, then SHA-1 hashes it with
     * Guava's hashUnencodedChars, which hashes UTF-16 chars rather than UTF-8 bytes. It builds
     * minecraft:capes/<hex> and minecraft:elytra/<hex>; for example ".../abc.png" hashes "abc".
     * Guava is loaded reflectively through the game's loader, and dot > 0 keeps a name that starts
     * with a dot whole.
     */
    private List<Object> predictIdentifiers(ClassLoader loader, String url) throws Exception {
        String path = new URL(url).getPath();
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        int dot = lastSegment.lastIndexOf('.');
        String hash = dot > 0 ? lastSegment.substring(0, dot) : lastSegment;

        Class<?> hashingClass = Class.forName("com.google.common.hash.Hashing", false, loader);
        Class<?> hashFunctionClass = Class.forName("com.google.common.hash.HashFunction", false, loader);
        Class<?> hashCodeClass = Class.forName("com.google.common.hash.HashCode", false, loader);
        Object hashFunction = hashingClass.getMethod("sha1").invoke(null);
        Object hashCode = hashFunctionClass.getMethod("hashUnencodedChars", CharSequence.class)
                .invoke(hashFunction, hash);
        String sha1Hex = (String) hashCodeClass.getMethod("toString").invoke(hashCode);

        List<Object> identifiers = new ArrayList<>();
        for (String dir : TEXTURE_DIRS) {
            identifiers.add(identifierOf.invoke(null, "minecraft", dir + "/" + sha1Hex));
        }
        return identifiers;
    }

    /**
     * The loop wraps around with i modulo frames.size(), so after the last frame it returns to
     * frame 0. The first Throwable, including an interrupt during sleep, ends the loop permanently
     * and the thread exits.
     */
    private void start(String capeId, List<Object> identifiers, List<byte[]> frames, int frameDelayMs) {
        Thread loop = new Thread(() -> {
            int i = 0;
            boolean failedOnce = false;
            while (!failedOnce) {
                try {
                    swapToFrame(identifiers, frames.get(i % frames.size()));
                    i++;
                    Thread.sleep(frameDelayMs);
                } catch (Throwable t) {
                    /* Fallo persistente (reflexión rota, estado del cliente raro) */
                    AgentLog.error("[cape-animator] " + capeId
                            + ": loop de animacion detenido tras error", t);
                    failedOnce = true;
                }
            }
        }, "jalrinex-cape-animator-loop-" + capeId);
        loop.setDaemon(true);
        loop.start();
        AgentLog.info("[cape-animator] " + capeId + ": animando " + frames.size()
                + " frames sobre " + identifiers);
    }

    /**
     * Lives on the shared instance, so the cap of five logged failures applies to all capes
     * together, not to each one.
     */
    private final AtomicInteger uploadErrorsLogged = new AtomicInteger();

    /**
     * On the render thread the uploads run immediately. Otherwise they are wrapped in a proxy and
     * queued, and the loop goes on to sleep without waiting for them to run.
     */
    private void swapToFrame(List<Object> identifiers, byte[] pngBytes) throws Exception {
        Object onRenderThread = renderSystemIsOnRenderThread.invoke(null);

        Runnable task = () -> {
            for (Object identifier : identifiers) {
                uploadFrame(identifier, pngBytes);
            }
        };

        if (Boolean.TRUE.equals(onRenderThread)) {
            task.run();
        } else {
            Object renderCall = Proxy.newProxyInstance(
                    renderCallInterface.getClassLoader(),
                    new Class<?>[]{renderCallInterface},
                    (proxy, method, args) -> {
                        task.run();
                        return null;
                    });
            renderSystemRecordRenderCall.invoke(null, renderCall);
        }
    }

    /**
     * Decodes the PNG, looks up the texture registered under the identifier and reads its GL id,
     * then resizes that texture's storage to the frame's width and height with prepareImage. It
     * uploads at level 0, offset 0,0. Must run on the render thread. Failures are caught here, so
     * one failing identifier does not stop the other or the loop.
     */
    private void uploadFrame(Object identifier, byte[] pngBytes) {
        Object nativeImage = null;
        boolean uploaded = false;
        try {
            nativeImage = nativeImageRead.invoke(null, new ByteArrayInputStream(pngBytes));
            Object textureManager = getTextureManager.invoke(minecraftClientInstance);
            Object abstractTexture = textureManagerGetTexture.invoke(textureManager, identifier);
            int glId = (int) abstractTextureGetGlId.invoke(abstractTexture);
            int width = (int) nativeImageGetWidth.invoke(nativeImage);
            int height = (int) nativeImageGetHeight.invoke(nativeImage);
            textureUtilPrepareImage.invoke(null, glId, width, height);
            // uploaded is set only after this call returns, so the finally block closes the image
            // only when the upload did not complete; after a completed upload this method does not
            // close it.
            nativeImageUpload.invoke(nativeImage, 0, 0, 0, true);
            uploaded = true;
        } catch (Throwable t) {
            // getAndIncrement counts every failure, but only counts 0 to 4 are logged, so the log
            // shows the first five failures.
            if (uploadErrorsLogged.getAndIncrement() < 5) {
                AgentLog.error("[cape-animator] fallo subiendo un frame a " + identifier, t);
            }
        } finally {
            if (!uploaded && nativeImage != null) {
                try {
                    nativeImageClose.invoke(nativeImage);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
