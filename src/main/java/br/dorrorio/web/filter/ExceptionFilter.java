/*
 * Extends the Mentawai exception filter so that, while an action's chain runs, the current action
 * is kept in a thread-local that other code can read through getActionThread. When the chain ends
 * in EXCEPTION and the action config has no exception consequence, the action gets an error
 * message and the result becomes "error". The message is the configured general one, or the
 * message of a ReadOnlyException found by handleException on the same thread. printRequest writes
 * the request, headers, parameters, input, output and session of an action into a text dump.
 */
package br.dorrorio.web.filter;

import br.dorrorio.core.ConfigHelper;
import br.dorrorio.exception.ReadOnlyException;
import br.dorrorio.web.AbstractActionsManager;

import java.lang.reflect.InvocationTargetException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.mentawai.core.Action;
import org.mentawai.core.ActionConfig;
import org.mentawai.core.BaseAction;
import org.mentawai.core.Consequence;
import org.mentawai.core.Input;
import org.mentawai.core.InvocationChain;
import org.mentawai.core.Output;
import org.mentawai.core.SessionContext;

public class ExceptionFilter extends org.mentawai.filter.ExceptionFilter {

  /**
   * Set only while super.filter runs the chain, so getActionThread returns null for this thread
   * outside that window.
   */
  private static final ThreadLocal<Action> localAction = new ThreadLocal<Action>();

  /**
   * Holds the message to add to the action; filter sets it first and handleException may replace
   * it later on the same thread.
   */
  private static final ThreadLocal<String> erro = new ThreadLocal<String>();

  @Override
  public String filter (InvocationChain ic) throws Exception {

    // Reset on every call so a ReadOnlyException message left by an earlier request on the same
    // thread is not reused.
    erro.set(ConfigHelper.get().getString("error.general"));
    localAction.set(ic.getAction());
    // The base filter runs the chain and, on failure, calls handleException and returns EXCEPTION.
    String ret = super.filter (ic);
    localAction.remove();

    if (ret.equals(EXCEPTION)){
      if(ic.getAction() instanceof BaseAction){
        // With an inner action, its own exception mapping is looked up; otherwise the action-level
        // mapping is used.
        ActionConfig ac = AbstractActionsManager.getInstance().getActionConfig(ic.getActionName());
        Consequence exceptionConsequence = null;
        if (ic.getInnerAction()!=null) {
          exceptionConsequence = ac.getConsequence(ExceptionFilter.EXCEPTION, ic.getInnerAction());
        } else {
          exceptionConsequence = ac.getConsequence(ExceptionFilter.EXCEPTION);
        }
        // No exception consequence is configured, so the generic "error" result is used and the
        // stored message is added to the action.
        if (exceptionConsequence==null) {
          BaseAction ba = (BaseAction) ic.getAction();
          ba.addError(erro.get());
          ret = "error";
        }
      }
    }
    return ret;
  }

  /**
   * @return a ação em execução na thread atual
   */
  public static Action getActionThread () {
    return localAction.get();
  }

  @Override
  protected String handleException (Action a, Throwable throwable) {
    // O Mentawai 2.5 entrega a exceção da ação numa ActionException, cuja causa é a exceção original
    Throwable target = throwable instanceof InvocationTargetException ? ((InvocationTargetException) throwable).getTargetException() : throwable.getCause();
    // A ReadOnlyException cause puts its own message in place of the general one; filter adds that
    // message if no exception consequence exists.
    if (target instanceof ReadOnlyException) {
      erro.set(target.getMessage());
      return super.handleException (a, throwable);
    }
    // Procura uma BatchUpdateException na cadeia de causas
    Throwable t = throwable;
    SQLException sqlEx = null;
    BatchUpdateException batchUpdEx = null;
    while (t != null) {
      if (t instanceof BatchUpdateException) {
        batchUpdEx = (BatchUpdateException) t;
        if (batchUpdEx.getNextException() instanceof SQLException) {
          sqlEx = batchUpdEx.getNextException();
        }
        break;
      } else {
        t = t.getCause();
      }
    }
    // The result always comes from the base class; this method only changes the stored message.
    return super.handleException (a, throwable);
  }

  /**
   * Appends sections in a fixed order (request line, Header, Request, Input, Output, Session), one
   * tab-indented "name: value" per entry; the action's session must be a SessionContext or the
   * cast fails.
   */
  public static void printRequest (StringBuilder out, Action a) {
    Input input = a.getInput();
    Output output = a.getOutput();
    HttpServletRequest request = ((SessionContext) a.getSession()).getRequest();
    HttpSession session = ((SessionContext) a.getSession()).getSession();
    Enumeration<String> sessionEnum = session.getAttributeNames();
    Enumeration<String> reqEnum = request.getParameterNames();
    Enumeration<String> headEnum = request.getHeaderNames();

    out.append("Request-URI: ").append(request.getRequestURI()).append("\n");
    out.append("Request-URL: ").append(request.getRequestURL()).append("\n");
    // A request with no query string appends "null", as StringBuilder does for null.
    out.append("Query: ").append(request.getQueryString()).append("\n");
    out.append("Method: ").append(request.getMethod()).append("\n");

    out.append("\n\nHeader:\n");
    while (headEnum.hasMoreElements()) {
      String name = headEnum.nextElement();
      out.append("\t").append(name).append(": ").append(request.getHeader(name)).append("\n");
    }

    out.append("\n\nRequest:\n");
    while (reqEnum.hasMoreElements()) {
      String name = reqEnum.nextElement();
      // Multi-valued parameters are joined, so a=1&a=2 is written as "a: 1 | 2".
      out.append("\t").append(name).append(": ").append(StringUtils.join(request.getParameterValues(name), " | ")).append("\n");
    }

    out.append("\n\nInput:\n");
    Iterator<String> it = input.keys();
    while (it.hasNext()) {
      String name = it.next();
      // String arrays are joined with " | " like request parameters; a null value is written as
      // "null".
      if (input.getValue(name) instanceof String[]) {
        out.append("\t").append(name).append(": ").append(StringUtils.join((String[]) input.getValue(name), " | ")).append("\n");
      } else {
        if (input.getValue(name) != null) {
          out.append("\t").append(name).append(": ").append(input.getValue(name).toString()).append("\n");
        } else {
          out.append("\t").append(name).append(": ").append(input.getValue(name)).append("\n");
        }
      }
    }

    out.append("\n\nOutput:\n");
    it = output.keys();
    while (it.hasNext()) {
      String name = it.next();
      if (output.getValue(name) != null) {
        // The runtime class name comes before the value, e.g. "count: java.lang.Integer: 3".
        out.append("\t").append(name).append(": ").append(output.getValue(name).getClass().getName()).append(": ").append(output.getValue(name).toString())
            .append("\n");
      } else {
        out.append("\t").append(name).append(": ").append(output.getValue(name)).append("\n");
      }
    }

    out.append("\n\nSession:\n");
    while (sessionEnum.hasMoreElements()) {
      String name = sessionEnum.nextElement();
      // Session attributes use the same class-then-value format as Output.
      out.append("\t").append(name).append(": ").append(session.getAttribute(name).getClass().getName()).append(": ").append(session.getAttribute(name).toString())
          .append("\n");
    }
  }
}
