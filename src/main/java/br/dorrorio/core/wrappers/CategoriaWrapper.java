package br.dorrorio.core.wrappers;

import java.util.List;

/**
 * Perfil (categoria) de um papel do usuário, como informado pelo servidor de autenticação
 */
public class CategoriaWrapper {

    private String role;
    private String nome;
    private List<RecursoWrapper> recursos;

    public CategoriaWrapper(String role, String nome, List<RecursoWrapper> recursos) {
        this.role = role;
        this.nome = nome;
        this.recursos = recursos;
    }

    public String getRole() {
        return role;
    }

    /**
     * @return o nome do perfil, que é também o grupo do Mentawai
     */
    public String getNome() {
        return nome;
    }

    public List<RecursoWrapper> getRecursos() {
        return recursos;
    }
}
