/*
 * Finishes the SSO login started by SSOAuthorizationFilter and handles later role switches. It
 * reads the UserLoginWrapper that the filter left in the request and stores it in the session. If
 * a current category exists, it sets the user group and syncs Mentawai permissions; otherwise it
 * points the redirect at the profile choice. A later call with a role parameter switches the
 * category, but only to a role the user holds. With no session user at all, it sends the browser
 * to the login context.
 */
package br.dorrorio.web;

import br.dorrorio.core.ConfigHelper;
import br.dorrorio.core.wrappers.CategoriaWrapper;
import br.dorrorio.core.wrappers.RecursoWrapper;
import br.dorrorio.core.wrappers.UserLoginWrapper;
import br.dorrorio.oauth.DorrorioAuthService;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.mentawai.action.BaseLoginAction;
import org.mentawai.authorization.AuthorizationManager;
import org.mentawai.authorization.Group;
import org.mentawai.authorization.Permission;
import org.mentawai.core.SessionContext;

public class SSOLoginAction extends BaseLoginAction {

    @Override
    public String execute() throws Exception {

        HttpServletRequest request = ((SessionContext) session).getRequest();

        UserLoginWrapper userLogin = (UserLoginWrapper) request.getAttribute(ConfigHelper.get().getString(
            "sso.userParameterName"));

        // Default destination for SUCCESS; overwritten below for the profile choice or the login
        // page.
        output.setValue("_mentawai_redirect_url", "common.home.action");

        // Non-null only on the request where the filter just exchanged a valid code.
        if (null != userLogin) {
            setUserSession(userLogin);
            if (userLogin.getCategoriaAtual() != null) {
                setUserGroup(userLogin.getCategoriaAtual().getNome());
                mentawaiAuthorizationSync(userLogin);
                return SUCCESS;
            } else {
                // No category yet because the user has several roles. Control falls into the
                // session branch, which with no role parameter returns SUCCESS toward this page.
                output.setValue("_mentawai_redirect_url", "common.perfil.action");
            }
        }

        if (null != this.getUserSession()) {
            //Se houver papel de usuário, certifica que é um papel válido
            String role = request.getParameter("role");
            userLogin = (UserLoginWrapper) this.getUserSession();
            if (role != null) {
                // A role not granted by the token clears the whole session user and returns ERROR,
                // not just the choice.
                if (!userLogin.getCategoriasDisponiveis().contains(role)) {
                    this.setUserSession(null);
                    return ERROR;
                }
                DorrorioAuthService dorrorioAuthService = new DorrorioAuthService();
                // The category is looked up with the stored token, so switching needs no new
                // login.
                CategoriaWrapper categoria = dorrorioAuthService.getCategoriaByRole(role, userLogin.getTokenOAuth());
                userLogin.setCategoriaAtual(categoria);
                this.setUserSession(userLogin);
                setUserGroup(userLogin.getCategoriaAtual().getNome());
                mentawaiAuthorizationSync(userLogin);

                return SUCCESS;
            }
            return SUCCESS;
        } else {
            // No session user: the login URL is built from scheme, host and port plus
            // system.loginContext, as in the filter.
            output.setValue("_mentawai_redirect_url",
                request.getRequestURL().toString().replaceFirst(request.getContextPath() + ".*", "") + ConfigHelper.get().
                getString("system.loginContext"));
            return ERROR;
        }
    }

    /**
     * Método que fornece a integração com a API de segurança do Mentawai
     */
    private void mentawaiAuthorizationSync(UserLoginWrapper userLogin) {
        // Unique per user and category: user 42 with category "ADMIN" gives
        // "funcionalidades_usuario_42_perfil_ADMIN". ServletInitListener uses the same prefix,
        // without the category, when the session ends.
        String userGroupName = "funcionalidades_usuario_" + userLogin.getIdUsuario() + "_perfil_" + userLogin.
            getCategoriaAtual().getNome();
        Group userGroup = AuthorizationManager.getGroup(userGroupName);
        // Groups live in the static AuthorizationManager, so sessions with the same user and
        // category share one group, and each sync replaces its permissions.
        if (userGroup == null) {
            AuthorizationManager.addGroup(new Group(userGroupName));
            userGroup = AuthorizationManager.getGroup(userGroupName);
        }
        // One permission per resource name; repeated names collapse in the set.
        HashSet<Permission> permissoes = new HashSet<Permission>();
        for (RecursoWrapper r : userLogin.getRecursos()) {
            permissoes.add(new Permission(r.getNome()));
        }
        userGroup.setPermissions(permissoes);
        // Linking the group name to this session is what makes the permissions above apply to the
        // user's checks.
        BaseLoginAction.getUserGroups(getSession()).add(userGroup.getName());
    }
}
