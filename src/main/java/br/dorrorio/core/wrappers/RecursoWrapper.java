package br.dorrorio.core.wrappers;

/**
 * Recurso (permissão) de um perfil
 */
public class RecursoWrapper {

    private String nome;

    public RecursoWrapper(String nome) {
        this.nome = nome;
    }

    public String getNome() {
        return nome;
    }
}
