/*
 * Base class for REST resources. It gives them the logged user from the servlet session and a
 * helper that builds plain-text error responses.
 */
package br.dorrorio.web;

import br.dorrorio.core.wrappers.UserLoginWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.mentawai.action.BaseLoginAction;

public abstract class InternalApiResource
{
    
    public UserLoginWrapper getUserLogin(HttpServletRequest req)
    {
        UserLoginWrapper userLogin = null;
        // Returns null when the session holds nothing under USER_KEY.
        if (req.getSession() != null && req.getSession().getAttribute(BaseLoginAction.USER_KEY) != null)
        {
            userLogin = (UserLoginWrapper) req.getSession().getAttribute(BaseLoginAction.USER_KEY);
        }
        return userLogin;
    }

    public WebApplicationException createException(String message, Response.Status status) 
    {
        // The exception is built, not thrown; the caller throws it. A null message gives an empty
        // text/plain body with the given status.
        return new WebApplicationException(
            Response.status(status)
                .entity(
                    message != null ? message: ""
                )
                .type("text/plain")
                .build());
    }
    
}
