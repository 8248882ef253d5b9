package com.jalrinex.capes.agent;

import java.lang.instrument.Instrumentation;
import java.nio.file.Path;

/** Arranque real, separado de {@link Agent} para que el agregado al bootstrap ocurra antes. */
public final class AgentMain {

    private AgentMain() {}

    /**
     * Runs only after Agent has added the jar to the bootstrap path; anything thrown here is
     * caught by Agent.premain.
     */
    public static void start(Instrumentation inst) {
        Path state = CapeState.resolvePath();

        // El log vive junto al state file.
        AgentLog.init(state.resolveSibling("jalrinex-cape-agent.log"));
        AgentLog.info("agente iniciado (java " + System.getProperty("java.version")
                + ", state=" + state + ")");

        // CapeHook lee el state file; lo que no resuelve lo pide a la API configurada en el estado.
        CapeHook.init(state, new CapeLookup(owner -> CapeApi.lookup(CapeHook.currentState().apiBaseUrl(), owner)));

        var transformer = new AuthlibTransformer();
        // The transformer is registered without retransform, so only classes loaded from now on
        // pass through it, and authlib classes already loaded stay unpatched.
        inst.addTransformer(transformer, false);

        // Red de seguridad contra el acoplamiento con authlib: si ninguna clase
        // encajó tras unas rondas, avisa en el log.
        transformer.startSilenceWatchdog(
                Long.getLong("jalrinex.capes.silenceCheckMs", 60_000L), 5);
    }
}
