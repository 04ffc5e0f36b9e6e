/*
 * Consequence that hands off to another Consequence, the one the action left in its output under
 * PojoAction.RESULT. It fails with ConsequenceException when none is there.
 */
package br.dorrorio.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mentawai.core.Action;
import org.mentawai.core.Consequence;
import org.mentawai.core.ConsequenceException;
import org.mentawai.core.PojoAction;

public class PojoConsequence implements Consequence {
	
	private String actionName;
	private String innerAction;

	public PojoConsequence(String action, String innerAction) {
		this.actionName = action;
		this.innerAction = innerAction;
	}

	public void execute(Action action, String result,
			HttpServletRequest request, HttpServletResponse response)
			throws ConsequenceException {
		
		Consequence consequence = (Consequence)action.getOutput().getValue(PojoAction.RESULT);
		
		if(consequence == null) {
			throw new ConsequenceException("Action has no consequence: " + actionName +
					" / innerAction = " + (innerAction != null ? innerAction : "NULL"));
		}
		
		// The entry is cleared before delegating, so the output no longer holds that consequence
		// while the delegated one runs.
		action.getOutput().setValue(PojoAction.RESULT, null);
		
		consequence.execute(action, result, request, response);
		
	}
}
