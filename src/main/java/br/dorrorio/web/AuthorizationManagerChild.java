/*
 * Exposes static group removal on the inherited authorization registry: removeGroups drops every
 * group whose name begins with a given prefix, taking it out of all three inherited group
 * structures together.
 */
package br.dorrorio.web;

import java.util.ArrayList;

import org.mentawai.authorization.AuthorizationManager;
import org.mentawai.authorization.Group;

/**
 * Extendendo AuthorizationManager do mentawai para conseguir acesso a alguns dos seus métodos
 */

class AuthorizationManagerChild extends AuthorizationManager
{
    
    public static void removeGroups(String startingWith)
    {
        ArrayList<Group> remover = new ArrayList<Group>();
        // Matches are collected first and removed in a second loop, so groupsMap is not changed
        // while its key set is being iterated. An empty prefix matches every name.
        for ( String key : groupsMap.keySet() )
            if (key.indexOf(startingWith) == 0)
            {
                Group g = getGroup(key);            
                remover.add(g);
            }
        for (Group g : remover)
            removeGroup(g);
    }

    /**
     * Keeps groups, groupsMap by name and groupsMapId by id in step, so a group cannot stay
     * reachable through one of them.
     */
    private static void removeGroup(Group g)
    {
        groups.remove(g);
        groupsMap.remove(g.getName());
        groupsMapId.remove(g.getId());    
    }
    
}
