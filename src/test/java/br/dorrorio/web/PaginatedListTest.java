/*
 * Checks PaginatedList, which reads page, sort and dir from a Mentawai input and slices the list
 * into pages of 50.
 */
package br.dorrorio.web;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.displaytag.properties.SortOrderEnum;
import org.junit.Test;
import org.mentawai.core.MapInput;

public class PaginatedListTest
{
    /**
     * Fills 0 to tamanho-1, so each element equals its index and the first element of a page shows
     * its offset.
     */
    private static PaginatedList paginar(int tamanho, String page, String dir)
    {
        List<Integer> lista = new ArrayList<Integer>();
        for (int i = 0; i < tamanho; i++)
            lista.add(i);
        MapInput input = new MapInput();
        input.setValue("page", page);
        input.setValue("sort", "nome");
        input.setValue("dir", dir);
        return new PaginatedList(lista, input);
    }

    @Test
    public void paginaOrdemEDirecaoVemDoInput()
    {
        // Page 2 of 120 starts at element 50, so pages hold 50; a null dir gives ascending.
        PaginatedList paginada = paginar(120, "2", "desc");
        assertEquals(2, paginada.getPageNumber());
        assertEquals(50, paginada.getList().get(0));
        assertEquals("nome", paginada.getSortCriterion());
        assertEquals(SortOrderEnum.DESCENDING, paginada.getSortDirection());
        assertEquals(SortOrderEnum.ASCENDING, paginar(120, "1", null).getSortDirection());
    }

    @Test
    public void paginaAlemDoFimVoltaParaAUltima()
    {
        // With 120 items page 9 falls back to page 3, holding 120 - 100 = 20; with 100 items there
        // are two full pages, so page 3 becomes page 2 with 50.
        assertEquals(20, paginar(120, "9", null).getList().size());
        PaginatedList exata = paginar(100, "3", null);
        assertEquals(2, exata.getPageNumber());
        assertEquals(50, exata.getList().size());
    }
}
