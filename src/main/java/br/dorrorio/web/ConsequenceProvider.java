/*
 * Chooses the consequence for an action result by reflection. When the invoked method (execute by
 * default, otherwise the inner action) declares a Consequence return type, results go to a
 * PojoConsequence. Any other return type, or a method that cannot be found, yields null.
 */
package br.dorrorio.web;

import java.lang.reflect.Method;

import org.mentawai.core.Consequence;

public class ConsequenceProvider implements org.mentawai.coc.ConsequenceProvider
{

	@Override
	public Consequence getConsequence(String action,
			Class<? extends Object> actionClass, String result,
			String innerAction)
	{
                String invokeMethod;
                if ( innerAction == null ) invokeMethod = "execute";
                    else invokeMethod = innerAction;
                try {
                    // Only public methods without parameters are found; a method that takes
                    // arguments leads to NoSuchMethodException and a null result.
                    Method method = actionClass.getMethod (invokeMethod, (Class<?>[])null);
                    Class ret = method.getReturnType ();
		if(ret.equals(Consequence.class) || Consequence.class.isAssignableFrom(ret))
                {
			return new PojoConsequence(action, innerAction);
		}				
		else
                {
			return null;
		}	
                } catch (SecurityException e) {
                e.printStackTrace();
                return null;
                } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return null;
                }
	}
}
