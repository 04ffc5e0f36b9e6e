/*
 * Servlet filter that, when doNotLazy is on, wraps the request so session access goes through
 * tracking wrappers, runs the chain, and then walks the session attributes with DoNotLazy before
 * the entity manager is closed. The finally block always closes the entity manager and clears
 * thread locals, also after an exception or when no session exists.
 */
package br.dorrorio.web;

import br.dorrorio.core.AbstractBasicService;
import br.dorrorio.core.wrappers.UserLoginWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.mentawai.action.BaseLoginAction;

public class HibernateFilter implements Filter
{

    /**
     * Deve-se prever LazyException
     */
    private boolean doNotLazy = true;
        
    public void destroy()
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        try
        {
            
            if (doNotLazy)
            {
                
                HibernateFilterHttpServletRequestWrapper wrapper = new HibernateFilterHttpServletRequestWrapper((HttpServletRequest) request);
                
                chain.doFilter(wrapper, response);

                // getSession(false) avoids creating a session only for the walk; without a session
                // there is nothing to process.
                HttpSession session = ((HttpServletRequest) request).getSession(false);
                
                if (session == null)
                    return;


                BaseLoginAction.getUserSession(session);
                
                // The wrapper's session is passed, so DoNotLazy sees a
                // HibernateFilterHttpSessionWrapper and limits itself to the recorded keys. A
                // session exists by now, so this call does not create a new one.
                doNotLazySession(wrapper.getSession());

            }
            else
            {
                chain.doFilter(request, response);
            }

        }
        finally
        {
            AbstractBasicService.closeEntityManager();
            NoThreadLocalMemoryLeak.clearReferencesThreadLocal();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        if (filterConfig == null)
            return;
        
        // Boolean.valueOf ignores case, so TRUE enables the walk, while yes or any other text
        // disables it.
        if (filterConfig.getInitParameter("doNotLazy") != null)
            doNotLazy = Boolean.valueOf(filterConfig.getInitParameter("doNotLazy"));
    }

    public static void doNotLazySession(HttpSession session)
    {
        // The constructor that takes a user is chosen when the session holds a UserLoginWrapper;
        // either way the same session walk follows.
        Object user = BaseLoginAction.getUserSession(session);
        if (user instanceof UserLoginWrapper)
            new DoNotLazy((UserLoginWrapper)user).doNotLazySession(session);
        else
            new DoNotLazy().doNotLazySession(session);
    }
    
    /**
     * Each call gets a new DoNotLazy, so visited objects are not remembered between calls.
     */
    public static void doNotLazy(Object object)
    {
        new DoNotLazy().doNotLazy(object);
    }

}
