/*
 * Request wrapper that hands out every session as a new HibernateFilterHttpSessionWrapper, each
 * given the same newsKeys set. Whatever those wrappers record there, across all session lookups of
 * one request, can be read afterwards through getNewsKeys.
 */
package br.dorrorio.web;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

class HibernateFilterHttpServletRequestWrapper extends HttpServletRequestWrapper
{
    
    private HttpServletRequest request;
    private HttpSession session;
    /**
     * A TreeSet keeps the keys sorted and without duplicates, so they are visited in alphabetical
     * order.
     */
    private SortedSet<String> newsKeys = new TreeSet<String>();
    
    HibernateFilterHttpServletRequestWrapper(HttpServletRequest request)
    {
        super(request);
        this.request = request;
    }
    
    public SortedSet<String> getNewsKeys()
    {
        // A read-only view: callers cannot change it, yet it shows keys added later.
        return Collections.unmodifiableSortedSet(newsKeys);
    }

    @Override
    public HttpSession getSession()
    {
        session = request.getSession();
        if (session == null)
            return null;
        return new HibernateFilterHttpSessionWrapper(session, newsKeys);
    }

    @Override
    public HttpSession getSession(boolean create)
    {
        // When create is false and there is no session, null is returned instead of a wrapper.
        session = request.getSession(create);
        if (session == null)
            return null;
        return new HibernateFilterHttpSessionWrapper(session, newsKeys);
    }
    
    
    
}
