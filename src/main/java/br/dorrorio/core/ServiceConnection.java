package br.dorrorio.core;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Conexão com o banco de dados: a unidade de persistência de META-INF/persistence.xml
 */
public class ServiceConnection {

    private static EntityManagerFactory entityManagerFactory;

    /**
     * Abre a conexão; lança exceção quando o banco não pode ser aberto
     */
    public static void init() {
        entityManagerFactory = Persistence.createEntityManagerFactory("security");
    }

    public static EntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }
}
