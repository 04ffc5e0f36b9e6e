/*
 * Action filter that enforces the Permission annotation. It finds the public no-argument method
 * that will run, on the POJO when one is set and otherwise on the action, and lets the call
 * through only if the user belongs to one of the groups the annotation lists.
 */
package br.dorrorio.web;

import br.dorrorio.annotations.Permission;

import java.lang.reflect.Method;
import java.util.List;

import org.mentawai.action.BaseLoginAction;
import org.mentawai.core.Action;
import org.mentawai.core.Filter;
import org.mentawai.core.InvocationChain;

public class PermissionFilter implements Filter
{
	
    @Override
    public String filter(InvocationChain chain) throws Exception
    {
        Action action = chain.getAction();
        String innerAction = "execute";
        if ( chain.getInnerAction() != null )
            innerAction = chain.getInnerAction();
        Method m = (chain.getPojo() != null ? chain.getPojo() : action).getClass().getMethod(innerAction, (Class<?>[])null);
        List<Object> usergroups = BaseLoginAction.getUserGroups(action.getSession());
        // Methods without the annotation pass this filter unchecked. With it, one matching group
        // is enough, and no match returns accessdenied without invoking the action.
        if ( m.isAnnotationPresent(Permission.class) )
        {
            boolean authorizable=false;
            for (String group : m.getAnnotation(Permission.class).values())
            {
                if ( usergroups.contains(group) )
                {
                    authorizable=true;
                    break;
                }
            }
            if ( !authorizable )
                return "accessdenied";
        }
        return chain.invoke();
    }

    @Override
    public void destroy()
    {
    }

}
