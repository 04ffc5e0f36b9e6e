/*
 * Entity holding only a generated id; Pessoa's join column links it.
 */
package br.dorrorio.web;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Telefone
{
    @Id
    @GeneratedValue
    private Long id;
}
