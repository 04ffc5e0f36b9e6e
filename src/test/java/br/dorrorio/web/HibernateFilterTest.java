/*
 * Checks HibernateFilter on one request built from Spring mocks: entities put in the session
 * during the request get their lazy collections loaded, an entity stored before is left alone, the
 * thread's EntityManager ends closed, and thread locals set during the request are cleared while
 * an earlier one survives.
 */
package br.dorrorio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.dorrorio.core.AbstractBasicService;
import br.dorrorio.core.ServiceConnection;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Hibernate;
import org.hibernate.LazyInitializationException;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class HibernateFilterTest
{
    @Test
    public void carregaAsColecoesDoQueFoiGravadoNaSessaoEFechaOEntityManager() throws Exception
    {
        // Creates people with one and two phones, then closes the EntityManager so the later finds
        // run on a new one.
        ServiceConnection.init();
        final PessoaService service = new PessoaService();
        final Long idAntiga = service.criar(1);
        final Long idNova = service.criar(2);
        AbstractBasicService.closeEntityManager();

        MockHttpSession session = new MockHttpSession();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        // gravada antes da requisição, com o EntityManager da thread aberto: não deve ser percorrida
        Pessoa antiga = service.buscar(idAntiga);
        session.setAttribute("antiga", antiga);
        final ThreadLocal<Pessoa> local = new ThreadLocal<Pessoa>();
        ThreadLocal<String> alheio = new ThreadLocal<String>();
        // Set before the filter runs; the filter must leave it untouched.
        alheio.set("fora da aplicação");

        FilterChain chain = new FilterChain()
        {
            public void doFilter(ServletRequest req, ServletResponse res)
            {
                Pessoa nova = service.buscar(idNova);
                ((HttpServletRequest) req).getSession().setAttribute("nova", nova);
                local.set(nova);
            }
        };
        new HibernateFilter().doFilter(request, new MockHttpServletResponse(), chain);

        Pessoa nova = (Pessoa) session.getAttribute("nova");
        assertTrue(Hibernate.isInitialized(nova.getTelefones()));
        assertEquals(2, nova.getTelefones().size());
        try
        {
            // Touching the collection after the filter must throw, since the filter did not load
            // it and closed the EntityManager.
            antiga.getTelefones().size();
            fail("a coleção da entidade anterior à requisição foi carregada, ou o EntityManager ficou aberto");
        }
        catch (LazyInitializationException e)
        {
        }
        assertNull(local.get());
        assertEquals("fora da aplicação", alheio.get());
    }
}
