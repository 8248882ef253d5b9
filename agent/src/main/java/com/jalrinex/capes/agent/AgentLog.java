package com.jalrinex.capes.agent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * Log de runtime del agente: una línea por llamada, con hora y nivel, agregada al
 * archivo de {@link #init}. Antes de {@code init}, o si el archivo no se puede
 * escribir, va a stderr con el prefijo de {@link Agent}. Nunca lanza hacia el juego.
 */
final class AgentLog {

    private static final String PREFIX = "[jalrinex-cape-agent] ";

    private static volatile Path file;

    private AgentLog() {}

    static void init(Path path) {
        file = path;
    }

    static void info(String message) {
        write("INFO", message, null);
    }

    static void warn(String message) {
        write("WARN", message, null);
    }

    /** {@code t} puede ser null: solo la línea, sin stack trace. */
    static void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    /** Sincronizado: las líneas de varios hilos no se mezclan. */
    private static synchronized void write(String level, String message, Throwable t) {
        try {
            String line = LocalDateTime.now() + " " + level + " " + message + System.lineSeparator();
            if (t != null) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                line += trace;
            }
            Path target = file;
            if (target != null) {
                try {
                    Files.writeString(target, line, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    return;
                } catch (Exception e) {
                    // sin archivo escribible: va a stderr
                }
            }
            System.err.print(PREFIX + line);
        } catch (Throwable ignored) {
            // el log jamás tumba al juego
        }
    }
}
