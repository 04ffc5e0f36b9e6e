/*
 * Checks two helpers of InternalApiResource through an empty anonymous subclass: the logged user
 * is the object Mentawai stored in the session under BaseLoginAction.USER_KEY, and createException
 * builds a WebApplicationException whose response carries the given status and the message as
 * entity, a null message becoming an empty string.
 */
package br.dorrorio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import br.dorrorio.core.wrappers.UserLoginWrapper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.Test;
import org.mentawai.action.BaseLoginAction;
import org.springframework.mock.web.MockHttpServletRequest;

public class InternalApiResourceTest
{
    private InternalApiResource resource = new InternalApiResource() {};

    @Test
    public void usuarioDaRequisicaoEOQueOMentawaiGravouNaSessao()
    {
        UserLoginWrapper user = new UserLoginWrapper(1L, "admin", null, null);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute(BaseLoginAction.USER_KEY, user);
        assertSame(user, resource.getUserLogin(request));
    }

    @Test
    public void excecaoLevaStatusEMensagemEmTexto()
    {
        WebApplicationException e = resource.createException("proibido", Response.Status.FORBIDDEN);
        assertEquals(403, e.getResponse().getStatus());
        assertEquals("proibido", e.getResponse().getEntity());
        assertEquals("", resource.createException(null, Response.Status.NOT_FOUND).getResponse().getEntity());
    }
}
