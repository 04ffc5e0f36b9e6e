/*
 * Maps action results to JSP forwards or redirects, and installs the filter chain and a custom
 * consequence provider that every subclass inherits.
 */
package br.dorrorio.web;

import br.dorrorio.web.filter.ExceptionFilter;

import org.mentawai.core.ApplicationManager;
import org.mentawai.core.Redirect;
import org.mentawai.filter.AuthorizationFilter;

/**
 * Configuração do Mentawai comum às aplicações: ações, filtros globais e consequências.
 * Resultados que definem _mentawai_redirect_url vão para Redirect().
 */
public abstract class AbstractActionsManager extends ApplicationManager
{

    @Override
    public void loadActions()
    {
        // Mappings are keyed by inner action name, so common.perfil forwards on success but
        // redirects on error instead of showing the error page.
        action("common", CommonAction.class)
            .on(SUCCESS, "home", fwd("/WEB-INF/views/home.jsp"))
            .on(SUCCESS, "perfil", fwd("/WEB-INF/views/perfil.jsp"))
            .on(ERROR, "perfil", new Redirect())
            .on(SUCCESS, "about", fwd("/WEB-INF/views/about.jsp"))
            .on(SUCCESS, "accessDenied", fwd("/WEB-INF/views/accessDenied.jsp"))
            .on(SUCCESS, "exception", fwd("/WEB-INF/views/error.jsp"))
            .on(SUCCESS, "login", new Redirect())
            .on(SUCCESS, "logout", new Redirect());

        action("ssoLogin", SSOLoginAction.class)
            .on(SUCCESS, new Redirect())
            .on(ERROR, new Redirect());

        // Access denials redirect to common.accessDenied, which the mapping above forwards to its
        // JSP.
        on(ACCESSDENIED, redir("common.accessDenied.action"));
        on(ERROR, fwd("/WEB-INF/views/error.jsp"));
    }

    @Override
    public void loadFilters()
    {
        // Filters are added in this order: exception handling, then Mentawai's authorization
        // check, then the permission check.
        filter(new ExceptionFilter());
        filter(new AuthorizationFilter());
        filter(new PermissionFilter());
        setConsequenceProvider(new ConsequenceProvider());
    }
}
