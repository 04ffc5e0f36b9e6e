package br.dorrorio.core;

import javax.persistence.EntityManager;

/**
 * Classe base dos serviços: cada thread (requisição) usa um único EntityManager,
 * aberto na primeira vez que um serviço o pede e fechado ao fim da requisição
 */
public abstract class AbstractBasicService {

    private static final ThreadLocal<EntityManager> localEntityManager = new ThreadLocal<EntityManager>();

    /**
     * @return o EntityManager da thread atual
     */
    protected EntityManager getEntityManager() {
        EntityManager entityManager = localEntityManager.get();
        if (entityManager == null) {
            entityManager = ServiceConnection.getEntityManagerFactory().createEntityManager();
            localEntityManager.set(entityManager);
        }
        return entityManager;
    }

    /**
     * Fecha o EntityManager da thread atual, se houver
     */
    public static void closeEntityManager() {
        EntityManager entityManager = localEntityManager.get();
        localEntityManager.remove();
        if (entityManager != null && entityManager.isOpen()) {
            entityManager.close();
        }
    }
}
