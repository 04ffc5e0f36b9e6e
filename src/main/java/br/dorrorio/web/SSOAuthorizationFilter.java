/*
 * Authenticates each request through an OAuth authorization-code login and then decides whether it
 * may go on or must be sent to the login page. On a path containing ssoLogin.action it either
 * redirects to the provider's login or trades the returned code for a token. It then reads the
 * user, keeps only this application's roles, and leaves a UserLoginWrapper in a request attribute
 * for SSOLoginAction to read. Requests with no authentication and no session user are redirected
 * to system.loginContext, except public, ajax or existing-file paths. Before the rest of the chain
 * runs, the session user is bound to a ThreadLocal that init exposes to UserManager, and it is
 * cleared afterwards.
 */
package br.dorrorio.web;

import br.dorrorio.core.ConfigHelper;
import br.dorrorio.core.UserManager;
import br.dorrorio.core.wrappers.CategoriaWrapper;
import br.dorrorio.core.wrappers.UserLoginWrapper;
import br.dorrorio.exception.ServiceValidationException;
import br.dorrorio.oauth.DorrorioAuthService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mentawai.action.BaseLoginAction;

/**
 * Classe responsável por criar o conjunto de restrições ao acesso
 * da aplicação
 */
public class SSOAuthorizationFilter implements Filter {

    /**
     * Compiled from the url_public init parameter and tested with matches(), so it must cover the
     * whole context-relative path, not just part of it.
     */
    private Pattern urlPublic;

    /**
     * Context-relative paths starting with this prefix skip both the login redirect and the token
     * check below.
     */
    private static final String URL_AJAX = "/ajax.";
    /**
     * Static, so one holder serves every instance of the filter; it holds the session user only
     * while chain.doFilter runs on the current thread.
     */
    private static final ThreadLocal<UserLoginWrapper> localUserLogin = new ThreadLocal<UserLoginWrapper>();

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;

        boolean autenticado = false;

        // Set before any getParameter call, because the request encoding only applies if it is set
        // before parameters are parsed.
        httpRequest.setCharacterEncoding("UTF-8");

        // For example, "/app/ssoLogin.action" with context path "/app" becomes "/ssoLogin.action".
        String url = httpRequest.getRequestURI().replaceFirst(httpRequest.getContextPath(), "");

        //Retorno feito pelo Sentinela
        String hash = request.getParameter(ConfigHelper.get().getString("sso.hashParameterName"));

        // Filled from the session user or from a fresh code exchange; a non-null value lets
        // non-public dynamic paths through further down.
        String accessToken = null;

        //Busca token do usuário de maneira alternativa
        if (httpRequest.getSession().getAttribute(BaseLoginAction.USER_KEY) != null && httpRequest.getSession().getAttribute(BaseLoginAction.USER_KEY)
            instanceof UserLoginWrapper) {
            accessToken = ((UserLoginWrapper) httpRequest.getSession().getAttribute(BaseLoginAction.USER_KEY)).getTokenOAuth();
        }

        HttpServletResponse httpResponse = (HttpServletResponse) response;

        //Faz a autenticação através do OAuth
        if (url.contains("ssoLogin.action")) {
            // A new service object is created per login request; nothing from it is kept on the
            // filter.
            DorrorioAuthService dorrorioAuthService = new DorrorioAuthService();
            String code = request.getParameter("code");

            // First visit with no session user and no code: the browser goes to the provider with
            // the current URL as the return address, and return stops the chain.
            if (httpRequest.getSession().getAttribute(BaseLoginAction.USER_KEY) == null
                && code == null) {
                String urlRedirect = dorrorioAuthService.getRedirectLoginUrl(httpRequest.getRequestURL().
                    toString());
                httpResponse.sendRedirect(urlRedirect);
                return;
            }
            // The code comes back from the provider on the same URL, which is passed again when
            // trading it for the token.
            if (code != null) {
                try {
                    //Obtém o token de acesso
                    accessToken = dorrorioAuthService.getAccessTokenByCode(code, httpRequest.getRequestURL().toString());
                    //Busca informações do usuário
                    JSONObject jsonUser = dorrorioAuthService.getUser(accessToken, true);
                    JSONObject principal = jsonUser.getJSONObject("principal");
                    //Sistema
                    String roleStart = "ROLE_".concat(dorrorioAuthService.getClientId().toUpperCase()).concat("_");
                    List<String> roles = new ArrayList<String>();
                    JSONArray arrayAuthorities = principal.getJSONArray("authorities");
                    //Buscas os papéis do sistema
                    for (int i = 0; i < arrayAuthorities.length(); i++) {
                        JSONObject authority = arrayAuthorities.getJSONObject(i);
                        String role = authority.getString("authority");
                        // Keeps only this client's roles: with client id "abc" the prefix is
                        // "ROLE_ABC_", so "ROLE_ABC_ADMIN" is kept and "ROLE_XYZ_ADMIN" is
                        // dropped.
                        if (role.startsWith(roleStart)) {
                            roles.add(role);
                        }
                    }
                    // With no role for this application, no user is built. If the session is also
                    // empty, the redirect test below sends the browser to the login context.
                    if (roles.size() == 0) {
                        autenticado = false;
                    } else {
                        //inicializa o usuário
                        String identificacao = principal.getString("username");
                        JSONObject jsonDetails = jsonUser.getJSONObject("details");
                        Long idUsuario = jsonDetails.getLong("idUsuario");
                        UserLoginWrapper userLogin = new UserLoginWrapper(idUsuario, identificacao, null, null);
                        userLogin.setTokenOAuth(accessToken);
                        userLogin.setIp(request.getRemoteAddr());
                        // SSOLoginAction later accepts a role parameter only if it appears in this
                        // list.
                        userLogin.getCategoriasDisponiveis().addAll(roles);
                        userLogin.setNome(jsonDetails.getString("nome"));
                        //Se o usuário possuir apenas um papel
                        if (roles.size() == 1) {
                            //inicializa o usuário com o papel principal
                            CategoriaWrapper categoriaAtual = dorrorioAuthService.getCategoriaByRole(roles.get(0),
                                accessToken);
                            userLogin.setCategoriaAtual(categoriaAtual);
                        }
                        // Handed over through the request, not the session; SSOLoginAction stores
                        // it in the session.
                        request.setAttribute(ConfigHelper.get().getString("sso.userParameterName"), userLogin);
                        autenticado = true;
                    }
                } catch (ServiceValidationException e) {
                    //Erro na autenticação
                    autenticado = false;
                }
            }
        }

        //Controle de acesso ás URLS pela API de segurança
        if (accessToken != null) {
            // With a token, any path outside login, public and ajax paths that is not an existing
            // file counts as authenticated, so that request skips the redirect.
            if (!url.contains("ssoLogin.action") && !urlPublic.matcher(url).matches() && !url.startsWith(
                URL_AJAX)) {
                //Apenas para recursos que não são arquivos estáticos
                if (!new File(request.getRealPath(url)).exists()) {
                    autenticado = true;
                }
            }
        }



        //Faz o redirecionamento para frontend de segurança
        if (!autenticado && httpRequest.getSession().getAttribute(BaseLoginAction.USER_KEY) == null && !urlPublic.matcher(url).
            matches()
            &&
            !url.startsWith(URL_AJAX) && !new File(request.getRealPath(url)).exists()) {
            String loginContext = ConfigHelper.get().getString("system.loginContext");
            if (!loginContext.startsWith("http")) {
                httpResponse.sendRedirect(
                    httpRequest.getRequestURL().toString().replaceFirst(httpRequest.getContextPath() + ".*",
                    "") + loginContext);
            } else {
                httpResponse.sendRedirect(loginContext);
            }
            // No chain call, so the requested resource is not served.
            return;
        }

        //Executa e remove da memória o objeto da sessão
        try {
            // Only a UserLoginWrapper is bound; any other session value leaves the holder empty.
            if (httpRequest.getSession().getAttribute(BaseLoginAction.USER_KEY) != null && httpRequest.getSession().getAttribute(
                BaseLoginAction.USER_KEY) instanceof UserLoginWrapper) {
                localUserLogin.set((UserLoginWrapper) (httpRequest.getSession().getAttribute(BaseLoginAction.USER_KEY)));
            }
            chain.doFilter(request, response);
        } finally {
            // Runs in finally so a pooled thread never carries this user into the next request,
            // even when the chain throws.
            localUserLogin.remove();
        }
    }

    public void init(FilterConfig config) throws ServletException {
        // Without the parameter "^$" is used, which matches only an empty path, so no path is
        // public.
        if (config.getInitParameter("url_public") != null) {
            urlPublic = Pattern.compile(config.getInitParameter("url_public"));
        } else {
            urlPublic = Pattern.compile("^$");
        }

        // Registered through a static setter, so each init replaces the finder; UserManager sees
        // the user only inside a filtered request.
        UserManager.setUserFinder(new UserManager.UserFinder() {
            public UserLoginWrapper getUserLogged() {
                return localUserLogin.get();
            }
        });

    }
}
