/*
 * Runs the real web application in an embedded Jetty against a separate OAuth server process and
 * drives it over HTTP, following each redirect by hand. The class setup starts both servers,
 * registers two test actions on the Mentawai ApplicationManager and waits for the OAuth port. Each
 * test then logs in through entrar, which chains location calls, and checks pages, redirects and
 * the static AuthorizationManager groups. Cookies go through a JVM-wide CookieManager that
 * novaSessao replaces, so one manager is one browser session, and the second thread of the
 * concurrent test shares it.
 */
package br.dorrorio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.dorrorio.annotations.Permission;
import br.dorrorio.core.ConfigHelper;
import br.dorrorio.core.UserManager;
import br.dorrorio.exception.ReadOnlyException;
import br.dorrorio.web.consequence.XslFoConsequence;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mentawai.authorization.AuthorizationManager;
import org.mentawai.core.ApplicationManager;
import org.mentawai.core.BaseAction;
import org.mentawai.core.Consequence;
import org.mentawai.core.PojoAction;
import org.mentawai.core.StringConsequence;

/**
 * A aplicação no Jetty (web.xml e ActionsManager reais), autenticando no substituto do servidor central (stubs/)
 */
public class ApplicationTest
{
    /**
     * Separate JVM running the OAuth server; destroyed in parar.
     */
    private static Process sso;
    private static Server server;
    /**
     * Base URL of the application, with the real Jetty port and the /security context path, set
     * once in iniciar.
     */
    private static String app;
    private static String ssoUrl;

    @BeforeClass
    public static void iniciar() throws Exception
    {
        // Configuration must be loaded before sso.url is read; the URL must carry an explicit
        // port, since getPort returns -1 otherwise.
        ConfigHelper.load();
        ssoUrl = ConfigHelper.get().getString("sso.url");
        int portaSso = new URL(ssoUrl).getPort();
        // Runs the OAuth server with the java launcher of the running JDK in single-file source
        // mode, passing port and data file; the paths are relative, so the working directory must
        // be the project root, and inheritIO sends its output to the test console.
        sso = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/SsoServer.java", String.valueOf(portaSso), "stubs/sso.properties").inheritIO().start();

        // Port 0 lets Jetty pick a free port; the real one is read back from the connector after
        // start.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/security");
        // Parent-first class loading makes the webapp use the test's own classes, so static state
        // such as AuthorizationManager, ApplicationManager and the AcoesTeste latches is the same
        // one the requests touch.
        webapp.setParentLoaderPriority(true);
        // Only jars whose name matches jstl are scanned, which is enough for the JSPs to find the
        // JSTL tags.
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$");
        // Jasper is registered as a container initializer, and the starter bean added next runs
        // it, so the JSPs can compile.
        webapp.setAttribute("org.eclipse.jetty.containerInitializers",
            Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        webapp.addBean(new org.eclipse.jetty.annotations.ServletContainerInitializersStarter(webapp), true);
        // A well-formed XSL-FO document with one A4 page and one block; RelatorioPojo.pdf points
        // XslFoConsequence at this path.
        webapp.addServlet(new ServletHolder(new Fo("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
            + "<fo:layout-master-set><fo:simple-page-master master-name='a4'><fo:region-body/></fo:simple-page-master>"
            + "</fo:layout-master-set><fo:page-sequence master-reference='a4'><fo:flow flow-name='xsl-region-body'>"
            + "<fo:block>Relatório</fo:block></fo:flow></fo:page-sequence></fo:root>")), "/relatorio.fo");
        // Only the opening fo:root, never closed, so parsing it fails; the test expects HTTP 500
        // from it.
        webapp.addServlet(new ServletHolder(new Fo("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>")), "/invalido.fo");
        server.setHandler(webapp);
        server.start();
        app = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/security";

        ApplicationManager manager = ApplicationManager.getInstance();
        // Actions are added after start to the shared singleton; the SUCCESS consequence of teste
        // writes the output value texto as the whole body, which is how restrito returns a name.
        // relatorio needs no consequences because its methods return them.
        manager.action("teste", AcoesTeste.class).on(ApplicationManager.SUCCESS, new StringConsequence("texto"));
        manager.action("relatorio", RelatorioPojo.class);
        // Polls the SSO port up to 100 times, 200 ms apart, about 20 s; the first accepted
        // connection ends setup, and if none is accepted the loop just ends.
        for (int i = 0; i < 100; i++)
        {
            try
            {
                new Socket("localhost", portaSso).close();
                return;
            }
            catch (IOException e)
            {
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void parar() throws Exception
    {
        server.stop();
        sso.destroy();
    }

    @Before
    public void novaSessao()
    {
        // A new CookieManager drops the previous session cookie, so the next request starts an
        // anonymous session; tests call this directly to switch users.
        CookieHandler.setDefault(new CookieManager());
    }

    @Test
    public void semSessaoVaiParaOLoginQueLevaAoServidorCentral() throws Exception
    {
        // Without a session, protected pages go to ssoLogin, which redirects to the authorize
        // endpoint of the OAuth server; index.jsp redirects to home, and the error page answers
        // 200 even with no user.
        assertEquals(app + "/ssoLogin.action", location("/common.home.action"));
        assertTrue(location("/ssoLogin.action").startsWith(ssoUrl + "/oauth/authorize?"));
        assertEquals(app + "/common.home.action", location("/index.jsp"));
        assertEquals(200, abrir(app + "/common.exception.action").getResponseCode());
    }

    @Test
    public void usuarioComUmPapelEntraNaHomeComSeuPerfilEPermissoes() throws Exception
    {
        // With a single role the login lands straight on home; the group checked joins the user id
        // 1 and the profile name.
        assertEquals(app + "/common.home.action", entrar("admin"));
        assertTrue(pagina("/common.home.action").contains("Perfil: Administrador"));
        assertTrue(AuthorizationManager.check("funcionalidades_usuario_1_perfil_Administrador", "usuario.editar"));
    }

    @Test
    public void usuarioComDoisPapeisEscolheOPerfilEntreOsSeus() throws Exception
    {
        // With two roles the login stops at the profile choice page, which links ssoLogin with
        // each role as parameter; following one link finishes the login.
        assertEquals(app + "/common.perfil.action", entrar("maria"));
        String perfil = pagina("/common.perfil.action");
        assertTrue(perfil.contains("ssoLogin.action?role=ROLE_SECURITY_ADMINISTRADOR"));
        assertTrue(perfil.contains("ssoLogin.action?role=ROLE_SECURITY_OPERADOR"));
        assertEquals(app + "/common.home.action", location("/ssoLogin.action?role=ROLE_SECURITY_OPERADOR"));
        assertTrue(pagina("/common.home.action").contains("Perfil: Operador"));

        novaSessao();
        entrar("maria");
        // A role the user does not hold is refused by the OAuth server with 403; the app must
        // still answer with a redirect and leave the user logged out.
        location("/ssoLogin.action?role=ROLE_OUTRO_SISTEMA");
        assertEquals(app + "/ssoLogin.action", location("/common.home.action"));
    }

    @Test
    public void usuarioSemPapelDesteSistemaNaoEntra() throws Exception
    {
        assertEquals(app + "/ssoLogin.action", entrar("ana"));
        assertEquals(app + "/ssoLogin.action", location("/common.home.action"));
    }

    @Test
    public void sobreExigePapelDeAdministrador() throws Exception
    {
        entrar("admin");
        // jose is not an administrator, so the same page sends him to accessDenied.
        assertTrue(pagina("/common.about.action").contains("Compilado em"));
        novaSessao();
        entrar("jose");
        assertEquals(app + "/common.accessDenied.action", location("/common.about.action"));
    }

    @Test
    public void logoutDeUsuarioOAuthVaiAoServidorCentralERemoveSeusGrupos() throws Exception
    {
        entrar("jose");
        // The group exists in the shared AuthorizationManager while jose is logged in; logout must
        // redirect to sso.central and remove it.
        assertNotNull(AuthorizationManager.getGroup("funcionalidades_usuario_3_perfil_Operador"));
        assertEquals(ConfigHelper.get().getString("sso.central"), location("/common.logout.action"));
        assertNull(AuthorizationManager.getGroup("funcionalidades_usuario_3_perfil_Operador"));
        assertEquals(app + "/ssoLogin.action", location("/common.home.action"));
    }

    @Test
    public void excecaoDaAcaoMostraAMensagemDeErro() throws Exception
    {
        entrar("admin");
        // A ReadOnlyException shows its own message, any other exception the general error text.
        assertTrue(pagina("/teste.somenteLeitura.action").contains("Sistema somente para leitura"));
        assertTrue(pagina("/teste.falha.action").contains(ConfigHelper.get().getString("error.general")));
        // One-slot array so the anonymous thread can hand back its page.
        final String[] simultanea = new String[1];
        Thread outra = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Uses the same default CookieHandler, so this request runs in the same
                    // session as the main thread.
                    simultanea[0] = pagina("/teste.falhaSimultanea.action");
                }
                catch (IOException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        };
        outra.start();
        // Waits until the other request is inside its action, has a read-only failure handled
        // meanwhile, and only then releases the other to fail; both messages must come out right,
        // so error state from one request must not reach the other. Each wait ends after 10 s even
        // if nothing counted down.
        AcoesTeste.iniciada.await(10, TimeUnit.SECONDS);
        assertTrue(pagina("/teste.somenteLeitura.action").contains("Sistema somente para leitura"));
        AcoesTeste.liberada.countDown();
        outra.join();
        assertTrue(simultanea[0].contains(ConfigHelper.get().getString("error.general")));
    }

    @Test
    public void metodoComPermissionSoRodaParaOsGruposDela() throws Exception
    {
        entrar("admin");
        assertEquals("Administrador do Sistema", pagina("/teste.restrito.action"));
        novaSessao();
        entrar("jose");
        assertEquals(app + "/common.accessDenied.action", location("/teste.restrito.action"));
    }

    @Test
    public void acaoPojoDevolveARelatorioXslFoEmPdf() throws Exception
    {
        entrar("admin");
        assertEquals(500, abrir(app + "/relatorio.invalido.action").getResponseCode());
        HttpURLConnection pdf = abrir(app + "/relatorio.pdf.action");
        assertTrue(pdf.getContentType().startsWith("application/pdf"));
        // ISO-8859-1 maps each byte to one char and back, so the first four bytes of the body are
        // compared with %PDF.
        assertEquals("%PDF", new String(Arrays.copyOf(ler(pdf.getInputStream()).getBytes("ISO-8859-1"), 4), "ISO-8859-1"));
    }

    /** percorre o login no servidor central e devolve para onde a aplicação mandou o usuário */
    private String entrar(String login) throws IOException
    {
        // The first hop gives the authorize URL; adding login makes the OAuth server skip its form
        // and redirect to the app with a code, and that return URL is followed once more. Each hop
        // must be a 302.
        String retorno = location(location("/ssoLogin.action") + "&login=" + login);
        return location(retorno);
    }

    private String location(String caminho) throws IOException
    {
        // Absolute URLs, such as those of the OAuth server, are used as given; other paths are
        // prefixed with app.
        HttpURLConnection conexao = abrir(caminho.startsWith("http") ? caminho : app + caminho);
        assertEquals(302, conexao.getResponseCode());
        return conexao.getHeaderField("Location");
    }

    private String pagina(String caminho) throws IOException
    {
        HttpURLConnection conexao = abrir(app + caminho);
        assertEquals(200, conexao.getResponseCode());
        return ler(conexao.getInputStream());
    }

    private static HttpURLConnection abrir(String url) throws IOException
    {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so each 302 and its Location can be asserted.
        conexao.setInstanceFollowRedirects(false);
        return conexao;
    }

    private static String ler(InputStream in)
    {
        // The \A delimiter makes the whole stream one token, and an empty body gives an empty
        // string; one char per byte keeps the PDF bytes intact.
        Scanner scanner = new Scanner(in, "ISO-8859-1").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** página de onde vem o XSL-FO dos relatórios */
    public static class Fo extends HttpServlet
    {
        /**
         * Written unchanged for every method and request, with no content type set.
         */
        private final String fo;

        Fo(String fo)
        {
            this.fo = fo;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
        {
            res.getWriter().print(fo);
        }
    }

    /** ações da aplicação que usam os filtros globais */
    public static class AcoesTeste extends BaseAction
    {
        /**
         * Static and counting down from 1, so falhaSimultanea coordinates only once per JVM; the
         * test thread waits on the same instances.
         */
        static final CountDownLatch iniciada = new CountDownLatch(1), liberada = new CountDownLatch(1);

        public String falha()
        {
            throw new IllegalStateException("falha interna");
        }

        /** falha só depois que outra requisição mostrou o erro de somente leitura */
        public String falhaSimultanea() throws InterruptedException
        {
            iniciada.countDown();
            liberada.await(10, TimeUnit.SECONDS);
            return falha();
        }

        public String somenteLeitura()
        {
            throw new ReadOnlyException("Sistema somente para leitura");
        }

        /**
         * Only the Gerente and Administrador groups may run this; others are redirected to
         * accessDenied, as the test asserts.
         */
        @Permission(values = {"Gerente", "Administrador"})
        public String restrito()
        {
            // The name of the logged user goes into texto, which the SUCCESS StringConsequence
            // writes as the body.
            output.setValue("texto", UserManager.getUserLogged().getNome());
            return SUCCESS;
        }
    }

    /** ação pojo cujos métodos devolvem a consequência */
    public static class RelatorioPojo
    {
        public Consequence pdf()
        {
            // The contentType output value is set before the consequence is returned; the test
            // expects the response to carry application/pdf.
            PojoAction.getAction().getOutput().setValue("contentType", "application/pdf");
            return new XslFoConsequence("/relatorio.fo");
        }

        public Consequence invalido()
        {
            PojoAction.getAction().getOutput().setValue("contentType", "application/pdf");
            // Points at the truncated document, so rendering fails and the test expects HTTP 500.
            return new XslFoConsequence("/invalido.fo");
        }
    }
}
