package br.dorrorio.web;

import br.dorrorio.core.AbstractBasicService;

/**
 * Serviço de teste: usa o EntityManager da thread, como os serviços da aplicação
 */
public class PessoaService extends AbstractBasicService
{
    public Long criar(int telefones)
    {
        Pessoa pessoa = new Pessoa();
        for (int i = 0; i < telefones; i++)
            pessoa.getTelefones().add(new Telefone());
        // Persist runs inside a transaction so the commit writes the rows. The generated id is
        // read after the commit.
        getEntityManager().getTransaction().begin();
        getEntityManager().persist(pessoa);
        getEntityManager().getTransaction().commit();
        return pessoa.getId();
    }

    public Pessoa buscar(Long id)
    {
        return getEntityManager().find(Pessoa.class, id);
    }
}
