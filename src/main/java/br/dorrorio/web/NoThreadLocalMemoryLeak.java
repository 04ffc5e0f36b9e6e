/*
 * Uses reflection to scan the current thread's internal ThreadLocal map, then removes each entry
 * whose key or value was loaded by the context class loader or one of its children.
 */
package br.dorrorio.web;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Remove da thread atual os valores ThreadLocal que pertencem a esta aplicação web (a chave ou o valor
 * carregados pelo class loader da aplicação), para que as threads reaproveitadas pelo servidor não os guardem
 */
class NoThreadLocalMemoryLeak
{

    public static void clearReferencesThreadLocal()
    {
        ClassLoader aplicacao = Thread.currentThread().getContextClassLoader();
        List<ThreadLocal<?>> remover = new ArrayList<ThreadLocal<?>>();
        try
        {
            // Reads private JDK fields; on any failure it logs the error and removes only the
            // entries matched so far.
            Field threadLocals = Thread.class.getDeclaredField("threadLocals");
            threadLocals.setAccessible(true);
            Object map = threadLocals.get(Thread.currentThread());
            if (map == null)
                return;
            Field table = map.getClass().getDeclaredField("table");
            table.setAccessible(true);
            for (Object entry : (Object[]) table.get(map))
            {
                if (entry == null)
                    continue;
                Field value = entry.getClass().getDeclaredField("value");
                value.setAccessible(true);
                // Each entry is a weak reference to its ThreadLocal; once that key is cleared,
                // get() returns null and the entry is skipped.
                ThreadLocal<?> key = (ThreadLocal<?>) ((Reference<?>) entry).get();
                if (key != null && (daAplicacao(key, aplicacao) || daAplicacao(value.get(entry), aplicacao)))
                    remover.add(key);
            }
        }
        catch (Exception ex)
        {
            Logger.getLogger(NoThreadLocalMemoryLeak.class.getName()).log(Level.WARNING, null, ex);
        }
        // Removal waits until the scan ends, because ThreadLocal.remove changes the table being
        // iterated.
        for (ThreadLocal<?> key : remover)
            key.remove();
    }

    private static boolean daAplicacao(Object object, ClassLoader aplicacao)
    {
        if (object == null)
            return false;
        // Walks up the parent loaders from the object's own loader. A JDK class has a null loader
        // and gives false, so a plain ThreadLocal is removed only because its value belongs to the
        // application.
        for (ClassLoader cl = object.getClass().getClassLoader(); cl != null; cl = cl.getParent())
            if (cl == aplicacao)
                return true;
        return false;
    }
}
