package com.jalrinex.capes.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Agente de Java ({@code -javaagent}).
 *
 * <p>Hace el mínimo absoluto y siempre dentro de un {@code catch (Throwable)}: el
 * juego no puede caerse per se por este agente.
 *
 * <ul>
 *   <li>agrega el jar al bootstrap classloader y lo expone en
 *       {@code fabric.systemLibraries};</li>
 *   <li>deja al {@link AuthlibTransformer} interceptar las clases {@code com.mojang.authlib}.</li>
 * </ul>
 */
public final class Agent {

    private static final String FABRIC_SYSTEM_LIBRARIES = "fabric.systemLibraries";

    private Agent() {}

    public static void premain(String args, Instrumentation inst) {
        try {
            // Either the system property or the environment variable set to exactly "1" turns the
            // agent off before anything touches the class path.
            if (Boolean.getBoolean("jalrinex.capes.disable")
                    || "1".equals(System.getenv("JALRINEX_CAPES_DISABLE"))) {
                return;
            }
            var self = new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // This must come before AgentMain.start, whose classes are meant to resolve once the
            // jar is already on the bootstrap search path.
            inst.appendToBootstrapClassLoaderSearch(new JarFile(self));
            exposeToFabricLoader(self);
            AgentMain.start(inst);
        } catch (Throwable t) {
            System.err.println("[jalrinex-cape-agent] no arrancó: " + t);
        }
    }

    /**
     * Agrega el jar del agente a {@code fabric.systemLibraries}.
     *
     * <p>Si la ruta del jar contiene el {@link File#pathSeparator separador del OS}
     * no se expone, porque partiría la entrada. Si la propiedad ya existe, se agrega
     * al valor previo con ese separador, salvo que el jar ya figure en ella.
     */
    private static void exposeToFabricLoader(File self) {
        try {
            String selfPath = self.getAbsolutePath();
            String sep = File.pathSeparator;
            // A path containing the separator would be read back as two bogus entries, so it is
            // not added at all.
            if (selfPath.contains(sep)) {
                System.err.println("[jalrinex-cape-agent] la ruta del jar contiene '" + sep
                        + "', no se expone a Fabric: " + selfPath);
                return;
            }
            String existing = System.getProperty(FABRIC_SYSTEM_LIBRARIES);
            String value = selfPath;
            if (existing != null && !existing.isEmpty()) {
                // The separator is quoted so split treats it literally, and entries are compared
                // exactly; for example, "/lib/a.jar:/x/agent.jar" already holding "/x/agent.jar"
                // is left untouched.
                for (String part : existing.split(Pattern.quote(sep))) {
                    if (part.equals(selfPath)) return;
                }
                // For example, on Unix "/lib/a.jar" plus "/x/agent.jar" becomes
                // "/lib/a.jar:/x/agent.jar".
                value = existing + sep + selfPath;
            }
            System.setProperty(FABRIC_SYSTEM_LIBRARIES, value);
        } catch (Throwable t) {
            System.err.println("[jalrinex-cape-agent] no se pudo exponer el jar a Fabric: " + t);
        }
    }
}
