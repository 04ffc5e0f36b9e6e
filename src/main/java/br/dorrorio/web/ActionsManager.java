package br.dorrorio.web;

/**
 * ApplicationManager desta aplicação (web.xml)
 */
public class ActionsManager extends AbstractActionsManager
{
}
