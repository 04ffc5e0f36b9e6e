package br.dorrorio.core;

import br.dorrorio.core.wrappers.UserLoginWrapper;

/**
 * Informa o usuário logado na requisição atual, através do UserFinder registrado
 */
public class UserManager {

    private static UserFinder userFinder;

    public static void setUserFinder(UserFinder finder) {
        userFinder = finder;
    }

    /**
     * @return o usuário logado na requisição atual, ou null
     */
    public static UserLoginWrapper getUserLogged() {
        return userFinder != null ? userFinder.getUserLogged() : null;
    }

    public interface UserFinder {

        UserLoginWrapper getUserLogged();
    }
}
