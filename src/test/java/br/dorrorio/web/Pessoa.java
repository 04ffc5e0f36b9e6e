/*
 * JPA entity whose phones are a one-to-many, lazy by the JPA default, linked by the pessoa_id
 * column in the Telefone table; cascade ALL makes persisting a Pessoa also insert its new phones.
 */
package br.dorrorio.web;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

/**
 * Entidade de teste com uma coleção lazy
 */
@Entity
public class Pessoa
{
    @Id
    @GeneratedValue
    private Long id;

    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "pessoa_id")
    private List<Telefone> telefones = new ArrayList<Telefone>();

    public Long getId()
    {
        return id;
    }

    public List<Telefone> getTelefones()
    {
        return telefones;
    }

    public void setTelefones(List<Telefone> telefones)
    {
        this.telefones = telefones;
    }
}
