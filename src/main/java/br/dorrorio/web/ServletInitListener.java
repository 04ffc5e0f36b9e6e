/*
 * Starts and stops the application's shared services and cleans up per-user authorization groups.
 * On startup it keeps the servlet context and display name. It points the root.classpath system
 * property at WEB-INF/classes while config, database and scheduler start, then blanks it. A
 * database failure aborts startup before the scheduler runs. When a session ends, it removes the
 * groups SSOLoginAction built for that user. Other code can publish a database error as the
 * context attribute "databaseError".
 */
package br.dorrorio.web;

import br.dorrorio.core.ConfigHelper;
import br.dorrorio.core.ScheduleService;
import br.dorrorio.core.ServiceConnection;
import br.dorrorio.core.wrappers.UserLoginWrapper;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.mentawai.action.BaseLoginAction;

/**
 * Classe responsável por inicializar o sistema
 */
public class ServletInitListener implements ServletContextListener, HttpSessionListener {

    /**
     * Static so the static helpers can reach it; null until contextInitialized, and
     * setDbErrorMessage ignores calls made before then.
     */
    private static ServletContext servletContext;
    private static String appName;

    //Seta a mensagem de erro do banco de dados
    public static void setDbErrorMessage(String msg) {
        if (servletContext != null) {
            servletContext.setAttribute("databaseError", msg);
        }
    }

    /**
     * Gives the display name captured at startup, or an empty string when that name is empty.
     */
    public static String getAppName() {
        if (!appName.equals("")) {
            return appName;
        }

        return "";
    }

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        servletContext = servletContextEvent.getServletContext();

        appName = servletContextEvent.getServletContext().getServletContextName();

        System.out.println("\n* * * * * APLICAÇÃO " + servletContextEvent.getServletContext().getServletContextName()
            + " INICIANDO ... * * * * *");

        // The property holds the classes folder only while the three init calls below run; it is
        // blanked right after them.
        System.setProperty("root.classpath", servletContextEvent.getServletContext().getRealPath("/WEB-INF/classes"));

        ConfigHelper.load();

        //Inicia a conexão do banco de dados.
        try {
            ServiceConnection.init();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrown as an Error so ScheduleService.init is never reached and the failure
            // propagates out of startup.
            throw new ExceptionInInitializerError(ex);
        }

        ScheduleService.init();

        System.setProperty("root.classpath", "");

    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {

        ScheduleService.destroy();

        System.out.println("* * * * * APLICAÇÃO " + servletContextEvent.getServletContext().getServletContextName()
            + " INTERROMPIDA * * * * *\n");
    }

    public void sessionCreated(HttpSessionEvent event) {
    }

    public void sessionDestroyed(HttpSessionEvent event) {

        HttpSession session = event.getSession();

        UserLoginWrapper userLogin = null;

        try {
            // If the class cannot be loaded here, the session is skipped and its groups are left
            // alone.
            userLogin = (UserLoginWrapper) BaseLoginAction.getUserSession(session);

        } catch (java.lang.NoClassDefFoundError e) {
            return;
        }
        //Remove os grupos de permissão do usuário criados no login (SSOLoginAction)
        if (userLogin != null) {
            // Passes the name prefix shared by all groups SSOLoginAction builds for this user,
            // with no category name.
            AuthorizationManagerChild.removeGroups("funcionalidades_usuario_" + userLogin.getIdUsuario() + "_perfil_");
        }
    }
}
