/*
 * Base action for the web layer. authorize decides from the action name whether the current user
 * may run it, and stores that user in userLogin; perfil later reads userLogin, so perfil relies on
 * authorize having run first. bypassAuthentication lets every action skip the authentication step,
 * which leaves access control to authorize. The other actions build redirect targets from
 * configuration and the request URL, read build and revision metadata from the classpath, and list
 * the categories a user can choose.
 */
package br.dorrorio.web;

import br.dorrorio.core.ConfigHelper;
import br.dorrorio.core.wrappers.CategoriaWrapper;
import br.dorrorio.core.wrappers.UserLoginWrapper;
import br.dorrorio.exception.ServiceValidationException;
import br.dorrorio.oauth.DorrorioAuthService;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mentawai.action.BaseLoginAction;
import org.mentawai.authorization.Authorizable;
import org.mentawai.core.BaseAction;
import org.mentawai.core.SessionContext;
import org.mentawai.filter.AuthenticationFree;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Classe base das Actions
 *
 */
public class CommonAction extends BaseAction implements Authorizable, AuthenticationFree
{
    /**
     * UserWrapper, isto é, o usuário atual
     */
    UserLoginWrapper userLogin;
    
    /**
     * Autorizar o acesso
     * @param action nome da ação
     * @param user usuário atual
     * @param groups grupos de permissão
     * @return true se autorizar, ou false se não
     */
    public boolean authorize(String action, Object user, List groups)
    {
        // logout, exception and login are always allowed, so they work even without a logged user.
        if (
                !"logout".equals(action) &&
                !"exception".equals(action) &&
                !"login".equals(action)
                )
        {

            // These three actions need a user with at least one role containing ADMINISTRADOR; for
            // example ROLE_ADMINISTRADOR passes, while a request without a user gets false.
            if ("pesquisarEJBQL".equals(action) || "appStatus".equals(action) || "about".equals(action))
            {
                if (user!=null)
                {
                    userLogin = (UserLoginWrapper) user;
                    for (String role : userLogin.getRoles())
                        if (role.contains("ADMINISTRADOR"))
                            return true;
                }
                return false;
            }
        
            // Any other action passes only when a user is present and the session is marked as
            // logged in. Otherwise buscarArquivo is the only action still allowed.
            if ( user != null && BaseLoginAction.isLogged(session)) {
                userLogin = (UserLoginWrapper) user;
                return true;

            }
            input.getString(ConfigHelper.get().getString("sso.hashParameterName"));
            if ("buscarArquivo".equals(action))
                return true;
            return false;
        }
        else
            return true;
    }
    
    /**
     * Returning true for every action skips the framework's authentication step, so authorize is
     * the only gate.
     */
    public boolean bypassAuthentication(String action)
    {
        return true;
    }
    
    /**
     * Ação inicial
     */
    public String home() throws Exception
    {
        return "success";
    }
    
    /**
     * Ação para exceções
     */
    public String exception() {
    
        return SUCCESS;
    }
    
    /**
     * Ação para acesso negado
     */
    public String accessDenied()
    {
        // Clears the whole session, including the stored user, before the denied page is shown.
        session.reset();
        return SUCCESS;
    }
    
    public String login()
    {
        SessionContext session = (SessionContext)this.session;
        HttpServletRequest req = session.getRequest();
        output.setValue("_mentawai_redirect_url", 
                req.getRequestURL().toString().replaceFirst(req.getContextPath()+".*", "") + 
                    ConfigHelper.get().getString("system.loginContext"));
        return SUCCESS;
    }
    
    /**
     * Ação para sair do sistema
     */
    public String logout() throws Exception
    {
        UserLoginWrapper userLogin = (UserLoginWrapper) getUserSession();
        // The exit URL is chosen in this order: sso.central for a user holding an OAuth token,
        // then the sso.loginPage session attribute, then system.loginContext. That last value is
        // used as is when it starts with http, and is otherwise appended to the server root.
        String urlSaida = null;
        if ( userLogin != null && userLogin.getTokenOAuth() != null )
        {
            urlSaida = ConfigHelper.get().getString("sso.central");
        }
        
        if (urlSaida == null || urlSaida.isEmpty())
        {
            if ( session.hasAttribute("sso.loginPage") )
                urlSaida = (String) session.getAttribute("sso.loginPage");
            else
            {
                if ( ConfigHelper.get().getString("system.loginContext").startsWith("http") )
                {
                    urlSaida = ConfigHelper.get().getString("system.loginContext");
                }
                else
                {
                    SessionContext session = (SessionContext)this.session;
                    HttpServletRequest req = session.getRequest();
                    String server = req.getRequestURL().toString().replaceFirst(req.getContextPath()+".*", "");
                    urlSaida = server + ConfigHelper.get().getString("system.loginContext");                    
                }
            }
        }
        
        // The reset has to come after the sso.loginPage attribute above is read, because it
        // empties the session.
        session.reset();
        output.setValue("_mentawai_redirect_url", urlSaida);
        return SUCCESS;
    }        
    
    /**
     * Ação para listar informações sobre o sistema
     */
    public String about()
    {
        try {
            Properties props = new Properties();
            // Each metadata file is optional; when a resource is missing, its output values are
            // simply left unset.
            URL url = Thread.currentThread().getContextClassLoader().getResource("build.properties");
            if (url != null)
            {
                props.load(url.openStream());
                String strDate = props.getProperty("date");
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");            
                // The date entry in build.properties must follow yyyy-MM-dd HH:mm:ss; any other
                // form raises ParseException, which is logged below.
                Date date = df.parse(strDate);
                output.setValue("build_date", date);
            }
            
            url = Thread.currentThread().getContextClassLoader().getResource("revision.xml");
            if (url != null)
            {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(url.openStream());
                // Only the first entry, url and date elements are read, so any later ones in
                // revision.xml are ignored.
                output.setValue("revision", ((Element)doc.getElementsByTagName("entry").item(0)).getAttribute("revision") );        
                output.setValue("repositorio", ((Element)doc.getElementsByTagName("url").item(0)).getTextContent() );      

                String strDate = ((Element)doc.getElementsByTagName("date").item(0)).getTextContent();
                // The fraction is cut at the first dot and Z+0000 is appended, so a value ending
                // in T10:20:30.123456Z becomes T10:20:30Z+0000, which the pattern reads as UTC.
                strDate = strDate.substring(0, strDate.indexOf('.')) + "Z+0000";
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
                Date date = df.parse(strDate);
                output.setValue("revision_date", date);
            }
        } catch (ParseException ex) {
            // Each failure is only logged. Values set before it stay in the output, and the action
            // still returns SUCCESS.
            Logger.getLogger(CommonAction.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(CommonAction.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(CommonAction.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CommonAction.class.getName()).log(Level.SEVERE, null, ex);
        }
        return SUCCESS;
    }
    
    public String perfil()
    {
        // A user who already has a current category is sent back home with ERROR instead of
        // choosing again.
        if (userLogin.getCategoriaAtual() != null)
        {
            output.setValue("_mentawai_redirect_url", "common.home.action");
            return ERROR;
        }
        try
        {
            DorrorioAuthService dorrorioAuthService = new DorrorioAuthService();
            List<CategoriaWrapper> categorias = new ArrayList<CategoriaWrapper>();
            // One category is looked up for each available role, using the user's OAuth token, and
            // the list keeps the order of getCategoriasDisponiveis.
            for ( String role : userLogin.getCategoriasDisponiveis() )
            {
                categorias.add( dorrorioAuthService.getCategoriaByRole(role, userLogin.getTokenOAuth()) );
            }
            output.setValue("categorias", categorias);
            return SUCCESS;
        }
        catch (ServiceValidationException e)
        {
            // If any lookup fails validation, no partial list is shown and the user is redirected
            // home.
            output.setValue("_mentawai_redirect_url", "common.home.action");
            return ERROR;
        }

    }    
    
}
