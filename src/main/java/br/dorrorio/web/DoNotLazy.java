/*
 * Walks the object graphs reachable from session attributes and forces entity collections to load
 * while Hibernate can still read them, so no LazyException appears later. Each instance records
 * the identity hash of every object it visits in notLazyList, which stops cycles and repeated
 * work; HibernateFilter creates a fresh instance for each walk. Non-entity objects are searched
 * through their elements, map entries and declared fields for entities. Entity objects have their
 * mapped fields followed, skipping transient fields, unannotated fields and lazy one-to-one
 * fields.
 */
package br.dorrorio.web;

import br.dorrorio.core.wrappers.UserLoginWrapper;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.servlet.http.HttpSession;

import org.hibernate.collection.PersistentBag;

/**
 * Classe para transformar dados que, mesmo após ser despersistidos, ainda possuem códigos de persistência (como o hibernate é implementado), para que não ocorra LazyException
 *
 */
class DoNotLazy
{
    
    /**
     * Lista com o identificador de todos os dados já visitados
     */
    private LinkedList<Integer> notLazyList = new LinkedList<Integer>();
    
    public DoNotLazy()
    {
    }
    
    public DoNotLazy(UserLoginWrapper userLogin)
    {
    }
    
    /**
     * Método inicial que chama doNotLazy(object) da classe
     */
    public void doNotLazySession(HttpSession session)
    {
        // A null session ends the walk at once.
        if (session == null) return;
        
        // For the filter's session wrapper, only the keys in its getNewsKeys set are visited; for
        // any other session, every attribute is walked.
        if (session instanceof HibernateFilterHttpSessionWrapper)
        {
            HibernateFilterHttpSessionWrapper wrapper = (HibernateFilterHttpSessionWrapper)session;
            Iterator<String> it = wrapper.getNewsKeys().iterator();
            while(it.hasNext())
            {
                String key = it.next();
                Object object = session.getAttribute(key);
                doNotLazy(object);
            }
        }
        else
        {
            Enumeration en = session.getAttributeNames();
            while(en.hasMoreElements())
            {
                String key = (String) en.nextElement();
                Object object = session.getAttribute(key);
                doNotLazy(object);
            }
        }
    }

    /**
     * Método para prever LazyException, isto é, após despersistir conjuntos de entidades que possuem coleções de outras entidades, foi detectado que nem todas as coleções foram lidas.
     * @param object objeto atual a ser comparado
     */
    public void doNotLazy(Object object)
    {
        if (object == null) return;
        
        Class klass = object.getClass();
        
        // Identity hash rather than equals or hashCode, so distinct but equal objects are each
        // visited and entity hashCode methods are never called.
        int hash = System.identityHashCode(object);
        if (notLazyList.contains(hash))
            return;
        
        // The object is marked before recursing, so a cycle that leads back here stops at the
        // check above.
        notLazyList.add(hash);

        if (!klass.isAnnotationPresent(Entity.class))
        {

                
            // Collections and maps are walked as a whole, keys and values alike, and their own
            // fields are not inspected.
            if (Collection.class.isAssignableFrom(klass))
            {
                Iterator it = ((Collection)object).iterator();
                while(it.hasNext())
                    doNotLazy(it.next());
                return;
            }

            if (Map.class.isAssignableFrom(klass))
            {
                Iterator<Map.Entry> it = ((Map)object).entrySet().iterator();
                while(it.hasNext())
                {
                    Map.Entry entry = it.next();
                    doNotLazy(entry.getKey());
                    doNotLazy(entry.getValue());
                }
                return;
            }
            
            
            // Only fields declared on the class itself are read; fields inherited from
            // superclasses are not walked.
            for (Field f : klass.getDeclaredFields())
            {
                // In this branch, reflection failures for a field are swallowed without logging,
                // and the walk moves on to the next field.
                try {
                    // A collection field is followed only when its first element is an entity, so
                    // a list whose first item is a String is skipped entirely even if later items
                    // are entities.
                    if (Collection.class.isAssignableFrom(f.getType()))
                    {
                        Collection c=null;
                        // Public fields are read directly. Others are read through the JavaBeans
                        // read method, which needs both a getter and a setter; otherwise an
                        // IntrospectionException is thrown.
                        if ( Modifier.isPublic(f.getModifiers()) )
                            c = (Collection) f.get(object);
                        else
                        {
                            PropertyDescriptor propertyDescriptor = new PropertyDescriptor(f.getName(), object.getClass());
                            Method m = propertyDescriptor.getReadMethod();
                            c = (Collection) m.invoke(object, (Object[]) null);
                            
                        }
                        if (
                            c != null
                            &&
                            !c.isEmpty()
                            &&
                            c.iterator().next().getClass().isAnnotationPresent(Entity.class)
                            )
                        {
                            Iterator it = c.iterator();
                            while(it.hasNext())
                                doNotLazy(it.next());
                        }
                    }
                    else
                        if (
                                f.getType().isAnnotationPresent(Entity.class)
                            )
                        {
                            Object o=null;
                            if ( Modifier.isPublic(f.getModifiers()) )
                                o = f.get(object);
                            else
                            {
                                PropertyDescriptor propertyDescriptor = new PropertyDescriptor(f.getName(), object.getClass());
                                Method m = propertyDescriptor.getReadMethod();
                                o = m.invoke(object, (Object[]) null);
                            }
                            doNotLazy(o);
                        }
                } catch (IntrospectionException ex) {
                } catch (InvocationTargetException ex) {
                } catch (IllegalArgumentException ex) {
                } catch (IllegalAccessException ex) {
                }
            }
            
        }
        else
        {
            for (Field f : klass.getDeclaredFields())
            {
                    // Fields marked Transient, or carrying no annotation at all, are treated as
                    // unmapped and skipped.
                    if ( f.isAnnotationPresent(Transient.class) || f.getDeclaredAnnotations().length == 0 )
                        continue;
                    // A one-to-one declared LAZY is left untouched, while one without a fetch
                    // setting defaults to EAGER and is followed.
                    if ( f.isAnnotationPresent(OneToOne.class) )
                    {
                        OneToOne oneToOne = f.getAnnotation(OneToOne.class);
                        if ( oneToOne.fetch() == FetchType.LAZY )
                            continue;
                    }
                    try {
                        if (Collection.class.isAssignableFrom(f.getType()))
                        {
                            Collection c = null;
                            if ( Modifier.isPublic(f.getModifiers()) )
                                c = (Collection) f.get(object);
                            else
                            {
                                PropertyDescriptor propertyDescriptor = new PropertyDescriptor(f.getName(), object.getClass());
                                Method m = propertyDescriptor.getReadMethod();
                                c = (Collection) m.invoke(object, (Object[]) null);

                            }
                            // A PersistentBag without an open session cannot load. This returns
                            // from the whole method, so the entity's remaining fields are not
                            // walked either.
                            if ( c instanceof PersistentBag )
                            {
                                PersistentBag bag = (PersistentBag)c;
                                if ( bag.getSession() == null || bag.getSession().isClosed() )
                                    return;
                            }
                            // Here collections are followed whatever their element type, unlike in
                            // the non-entity branch.
                            if (c != null)
                            {
                                // força a inicialização da coleção
                                c.size();
                                Iterator it = c.iterator();
                                while (it.hasNext())
                                    doNotLazy(it.next());
                            }
                        }
                        else
                        {
                            if (f.getType().isAnnotationPresent(Entity.class))
                            {
                                Object o=null;
                                if ( Modifier.isPublic(f.getModifiers()) )
                                    o = f.get(object);
                                else
                                {
                                    PropertyDescriptor propertyDescriptor = new PropertyDescriptor(f.getName(), object.getClass());
                                    Method m = propertyDescriptor.getReadMethod();
                                    o = m.invoke(object, (Object[]) null);
                                }
                                doNotLazy(o);
                            }
                        }
                    } catch (IntrospectionException ex) {
                        // Errors are logged under HibernateFilter's logger name and the loop
                        // continues with the next field; any other exception is only printed.
                        Logger.getLogger(HibernateFilter.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(HibernateFilter.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IllegalArgumentException ex) {
                        Logger.getLogger(HibernateFilter.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IllegalAccessException ex) {
                        Logger.getLogger(HibernateFilter.class.getName()).log(Level.SEVERE, null, ex);
                    }  catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                
            }
        }
    }    
}
