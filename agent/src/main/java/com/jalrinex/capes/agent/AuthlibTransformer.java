package com.jalrinex.capes.agent;

import com.jalrinex.capes.shaded.asm.ClassReader;
import com.jalrinex.capes.shaded.asm.ClassVisitor;
import com.jalrinex.capes.shaded.asm.ClassWriter;
import com.jalrinex.capes.shaded.asm.MethodVisitor;
import com.jalrinex.capes.shaded.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Intercepta las clases de {@code com.mojang.authlib} y, en los métodos que nos
 * interesan, suma un paso antes de cada retorno: pasa el valor recién calculado
 * por {@link CapeHook} y devuelve lo que ÉL decida.
 *
 * <p>Los 3 hooks:
 * <ul>
 *   <li>{@code unpackTextures(Property)};</li>
 *   <li>{@code getPackedTextures(GameProfile)};</li>
 *   <li>{@code getTextures(GameProfile, boolean)}.</li>
 * </ul>
 * Solo se instrumentan métodos de instancia concretos, no sintéticos ni puente.
 */
public final class AuthlibTransformer implements ClassFileTransformer {

    private static final String HOOK = "com/jalrinex/capes/agent/CapeHook";
    /**
     * Every helper takes (returned value, first parameter) as Object and returns Object; the
     * CHECKCAST after the call restores the declared type.
     */
    private static final String HOOK_DESC =
            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    /**
     * Class.forName needs the dotted binary name.
     */
    private static final String HOOK_CLASS = HOOK.replace('/', '.');

    /**
     * Un método a instrumentar: su nombre y descriptor, el helper del {@link CapeHook}
     * que transforma el retorno, y el tipo interno ASM de ese retorno para el checkcast.
     */
    enum Rule {
        /**
         * Name and descriptor must match exactly, including the return type; a method with any
         * other signature is not instrumented and only counts toward authlibClasses.
         */
        UNPACK("unpackTextures",
                "(Lcom/mojang/authlib/properties/Property;)Lcom/mojang/authlib/minecraft/MinecraftProfileTextures;",
                "rewriteTextures", "com/mojang/authlib/minecraft/MinecraftProfileTextures"),
        PACKED("getPackedTextures",
                "(Lcom/mojang/authlib/GameProfile;)Lcom/mojang/authlib/properties/Property;",
                "rewritePacked", "com/mojang/authlib/properties/Property"),
        GET_TEXTURES("getTextures",
                "(Lcom/mojang/authlib/GameProfile;Z)Ljava/util/Map;",
                "rewriteMap", "java/util/Map");

        final String method;
        final String desc;
        final String hook;
        final String returnType;

        Rule(String method, String desc, String hook, String returnType) {
            this.method = method;
            this.desc = desc;
            this.hook = hook;
            this.returnType = returnType;
        }
    }

    /** Resultado de instrumentar una clase: los bytes nuevos y qué reglas entraron. */
    record Patched(byte[] bytes, Set<Rule> rules) {}

    // Diagnóstico del acoplamiento con authlib: si no se encajó ninguna clase, las
    // capas Jalrinex no aparecen y hay que actualizar el agente a la versión de
    // authlib del juego.
    private final AtomicInteger authlibClasses = new AtomicInteger();
    private final AtomicInteger matchedClasses = new AtomicInteger();
    private final AtomicBoolean silenceWarned = new AtomicBoolean();

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Returning null tells the JVM to keep the original bytes.
        if (className == null || !className.startsWith("com/mojang/authlib/")) return null;
        // Counted before matching, so unmatched authlib classes also feed the watchdog check.
        authlibClasses.incrementAndGet();
        try {
            Patched patched = patch(classfileBuffer);
            if (patched == null) return null;
            // Counted even when the hook turns out to be unreachable, which keeps the watchdog
            // quiet; the warning below covers that case instead.
            matchedClasses.incrementAndGet();
            // Solo se parchea si el hook es visible desde el loader que define la
            // clase; si no, la llamada inyectada no se podría resolver.
            if (!hookReachableFrom(loader)) {
                AgentLog.warn("CapeHook no es visible desde el loader de " + className
                        + " (" + loader + "): NO se parchea y esa clase no mostrará capas Jalrinex");
                return null;
            }
            AgentLog.info("hook " + patched.rules() + " aplicado en " + className
                    + " (loader=" + loader + ")");
            return patched.bytes();
        } catch (Throwable t) {
            AgentLog.error("no se pudo parchear " + className + " (se carga sin tocar)", t);
            return null; // que una clase no se pueda parchear no es fatal
        }
    }

    /** ¿Alcanza el hook desde el loader que está definiendo la clase? (sin disparar su init) */
    private static boolean hookReachableFrom(ClassLoader loader) {
        try {
            // initialize=false keeps CapeHook's static initializer from running inside transform;
            // a null loader means the bootstrap loader, where the jar was appended.
            Class.forName(HOOK_CLASS, false, loader);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Si nada se patcheó con authlib presente, lo grita UNA vez; devuelve si avisó. */
    boolean warnIfNothingPatched() {
        // Stays silent until at least one authlib class has loaded, and whenever anything has
        // matched.
        if (authlibClasses.get() == 0 || matchedClasses.get() > 0) return false;
        // compareAndSet lets only one caller log, even under concurrent calls.
        if (!silenceWarned.compareAndSet(false, true)) return false;
        AgentLog.warn("ninguna clase de com/mojang/authlib encajó con las reglas "
                + Arrays.toString(Rule.values()) + " (" + authlibClasses.get()
                + " clases de authlib cargadas); las capas Jalrinex no se mostrarán"
                + ": authlib habrá cambiado de forma y hay que actualizar el agente");
        return true;
    }

    /**
     * Revisa unas rondas, cada {@code periodMs}, si algo encajó; si no, avisa una vez.
     */
    void startSilenceWatchdog(long periodMs, int rounds) {
        try {
            // With the defaults of 60_000 ms and 5 rounds, checks run at 1 through 5 minutes; the
            // loop stops at the first match or the first warning.
            Thread t = new Thread(() -> {
                for (int i = 0; i < rounds; i++) {
                    try {
                        Thread.sleep(periodMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (matchedClasses.get() > 0 || warnIfNothingPatched()) return;
                }
            }, "jalrinex-cape-watchdog");
            // As a daemon, this thread never keeps the JVM alive.
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {
            // diagnóstico: nunca tumba el agente
        }
    }

    private static Rule ruleFor(int access, String name, String desc) {
        // In instance methods local 0 is this and local 1 is the first parameter, which the
        // injected ALOAD 1 relies on; static methods break that layout, and abstract or native
        // ones have no code to patch.
        if ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_NATIVE
                | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) != 0) {
            return null;
        }
        for (Rule r : Rule.values()) {
            if (r.method.equals(name) && r.desc.equals(desc)) return r;
        }
        return null;
    }

    /** Instrumenta los métodos elegibles; {@code null} si ninguno entra. */
    static Patched patch(byte[] classBytes) {
        ClassReader reader = new ClassReader(classBytes);

        // Pasada 1: elegir los métodos elegibles. Se descarta el método si tiene un
        // ASTORE sobre el local 1 (el primer parámetro), porque el hook lo lee al
        // retornar y debe seguir siendo el parámetro original.
        var targets = new HashMap<String, Rule>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                Rule rule = ruleFor(access, name, desc);
                if (rule == null) return null;
                // name plus descriptor tells overloads apart.
                String key = name + desc;
                targets.put(key, rule);
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitVarInsn(int opcode, int var) {
                        // A single ASTORE to local 1 anywhere in the method drops it for good.
                        if (opcode == Opcodes.ASTORE && var == 1) targets.remove(key);
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (targets.isEmpty()) return null;

        // Pasada 2: copiar todo tal cual y, en los métodos elegidos, meter antes de
        // CADA ARETURN `aload 1; invokestatic <helper(Object,Object)Object>; checkcast`.
        // El tramo toma el valor del return de la pila y deja en su lugar el del hook,
        // del mismo tipo; ClassWriter recalcula los máximos (COMPUTE_MAXS).
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        Set<Rule> applied = EnumSet.noneOf(Rule.class);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                    String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                Rule rule = targets.get(name + desc);
                if (rule == null) return mv;
                applied.add(rule);
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode == Opcodes.ARETURN) {
                            // Stack [ret] becomes [ret, param]; the hook pops both and pushes its
                            // result, so it receives (returned value, first parameter) in that
                            // order.
                            super.visitVarInsn(Opcodes.ALOAD, 1); // el primer parámetro
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, rule.hook, HOOK_DESC, false);
                            super.visitTypeInsn(Opcodes.CHECKCAST, rule.returnType); // vuelve al tipo de retorno
                        }
                        super.visitInsn(opcode);
                    }
                };
            }
        }, 0);
        return new Patched(writer.toByteArray(), applied);
    }
}
