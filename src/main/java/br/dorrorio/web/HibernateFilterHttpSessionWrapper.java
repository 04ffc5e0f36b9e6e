/*
 * Wraps an HttpSession and passes every call to the wrapped session. It also records, in a set
 * supplied by the caller, the name of each attribute written through it. Reads and removals go
 * straight through and leave the set alone, so getNewsKeys reflects only writes made through this
 * wrapper.
 */
package br.dorrorio.web;

import java.util.Enumeration;
import java.util.SortedSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Sessão que repassa tudo à sessão original e anota o nome de cada atributo gravado,
 * para que só esses sejam percorridos pelo DoNotLazy
 */
class HibernateFilterHttpSessionWrapper implements HttpSession
{

    private HttpSession session;
    /**
     * The caller that builds the wrapper owns this set. Because it is a SortedSet, a name written
     * twice appears once, and names come back in sorted order.
     */
    private SortedSet<String> newsKeys;

    HibernateFilterHttpSessionWrapper(HttpSession session, SortedSet<String> newsKeys)
    {
        this.session = session;
        this.newsKeys = newsKeys;
    }

    /**
     * @return os nomes dos atributos gravados durante a requisição
     */
    public SortedSet<String> getNewsKeys()
    {
        return newsKeys;
    }

    @Override
    public void setAttribute(String name, Object value)
    {
        // The name is recorded before the call is passed on, so it stays in the set even if the
        // wrapped session rejects the write.
        newsKeys.add(name);
        session.setAttribute(name, value);
    }

    @Override
    public void putValue(String name, Object value)
    {
        // Goes through setAttribute so that the deprecated form is recorded too.
        setAttribute(name, value);
    }

    @Override
    public long getCreationTime()
    {
        return session.getCreationTime();
    }

    @Override
    public String getId()
    {
        return session.getId();
    }

    @Override
    public long getLastAccessedTime()
    {
        return session.getLastAccessedTime();
    }

    @Override
    public ServletContext getServletContext()
    {
        return session.getServletContext();
    }

    @Override
    public void setMaxInactiveInterval(int interval)
    {
        session.setMaxInactiveInterval(interval);
    }

    @Override
    public int getMaxInactiveInterval()
    {
        return session.getMaxInactiveInterval();
    }

    @Override
    @SuppressWarnings("deprecation")
    public HttpSessionContext getSessionContext()
    {
        return session.getSessionContext();
    }

    @Override
    public Object getAttribute(String name)
    {
        return session.getAttribute(name);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object getValue(String name)
    {
        return session.getValue(name);
    }

    @Override
    public Enumeration<String> getAttributeNames()
    {
        return session.getAttributeNames();
    }

    @Override
    @SuppressWarnings("deprecation")
    public String[] getValueNames()
    {
        return session.getValueNames();
    }

    @Override
    public void removeAttribute(String name)
    {
        // The name stays in newsKeys, so a listed key may no longer have an attribute.
        session.removeAttribute(name);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void removeValue(String name)
    {
        session.removeValue(name);
    }

    @Override
    public void invalidate()
    {
        // Invalidating the session also leaves the recorded names in place.
        session.invalidate();
    }

    @Override
    public boolean isNew()
    {
        return session.isNew();
    }
}
