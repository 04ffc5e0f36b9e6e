/*
 * Holds the session's authenticated user: identity fields set at construction, the OAuth token,
 * the role names, and the chosen perfil whose recursos supply the permissions.
 */
package br.dorrorio.core.wrappers;

import java.util.ArrayList;
import java.util.List;

/**
 * Usuário autenticado, guardado na sessão
 */
public class UserLoginWrapper {

    private Long idUsuario;
    private String identificacao;
    private String nome;
    private String ip;
    private String tokenOAuth;
    /**
     * Perfil escolhido, do qual vêm as permissões
     */
    private CategoriaWrapper categoriaAtual;
    /**
     * Papéis (roles) do usuário neste sistema
     */
    private List<String> categoriasDisponiveis = new ArrayList<String>();

    /**
     * The token and perfil start null and the role list starts empty; they are filled in after
     * construction.
     */
    public UserLoginWrapper(Long idUsuario, String identificacao, String nome, String ip) {
        this.idUsuario = idUsuario;
        this.identificacao = identificacao;
        this.nome = nome;
        this.ip = ip;
    }

    public Long getIdUsuario() {
        return idUsuario;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getTokenOAuth() {
        return tokenOAuth;
    }

    public void setTokenOAuth(String tokenOAuth) {
        this.tokenOAuth = tokenOAuth;
    }

    public CategoriaWrapper getCategoriaAtual() {
        return categoriaAtual;
    }

    public void setCategoriaAtual(CategoriaWrapper categoriaAtual) {
        this.categoriaAtual = categoriaAtual;
    }

    /**
     * Returns the live list, so roles are added by changing it; getRoles returns this same object.
     */
    public List<String> getCategoriasDisponiveis() {
        return categoriasDisponiveis;
    }

    /**
     * @return os papéis do usuário, os mesmos de getCategoriasDisponiveis()
     */
    public List<String> getRoles() {
        return categoriasDisponiveis;
    }

    /**
     * @return as permissões do perfil atual
     */
    public List<RecursoWrapper> getRecursos() {
        // Reads through the current perfil, so setCategoriaAtual must have been called first.
        return categoriaAtual.getRecursos();
    }
}
