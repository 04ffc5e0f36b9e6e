/*
 * Holds one application-wide timer, which init() creates and destroy() cancels.
 */
package br.dorrorio.core;

import java.util.Timer;

/**
 * Agendador de tarefas da aplicação
 */
public class ScheduleService {

    private static Timer agendador;

    public static void init() {
        // The timer runs on a daemon thread, so it does not keep the JVM running.
        agendador = new Timer("ScheduleService", true);
    }

    public static void destroy() {
        if (agendador != null) {
            agendador.cancel();
        }
    }
}
