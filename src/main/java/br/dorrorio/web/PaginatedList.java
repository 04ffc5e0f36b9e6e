/*
 * Adapts an in-memory list to displaytag's paginated list. It keeps a zero-based page index
 * internally and reports it one-based, slices the list for the current page on each getList call,
 * and can read the sort column, direction and page from request input.
 */
package br.dorrorio.web;

import java.util.List;

import org.displaytag.properties.SortOrderEnum;
import org.mentawai.core.Input;

public class PaginatedList implements org.displaytag.pagination.PaginatedList
{
    /**
     * Zero-based; getPageNumber adds one.
     */
    private int pageNumber = 0;
    private int objectsPerPage = 50;
    private List list;
    
    String sortCriterion = null;
    SortOrderEnum sortDirection = null;    
    
    public PaginatedList(List list)
    {
        this.list = list;
    }
    
    public PaginatedList(List list, int page)
    {
        this.list = list;
        this.pageNumber = page;
    }
    
    public PaginatedList(List list, Input input)
    {
        this.list = list;
        setValuesByInput(input);
    }
    
    public void setObjectsPerPage( int objectsPerPage )
    {
        this.objectsPerPage = objectsPerPage;
    }
    
    public void setPageNumber( int pageNumber )
    {
        this.pageNumber = pageNumber;
    }
    
    public void setValuesByInput(Input input)
    {
        sortCriterion = input.getString(IRequestParameters.SORT);
        // Any direction other than desc, including a missing one, sorts ascending.
        sortDirection = IRequestParameters.DESC.equals(input.getString(IRequestParameters.DIRECTION)) ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING;
        String page = input.getString(IRequestParameters.PAGE);
        pageNumber=0;
        if ( page != null )
            try
            {
                // A page value that is not a number is ignored, which leaves the first page.
                pageNumber = Integer.parseInt(page)-1;
            }
            catch (Exception ex)
            {
            }
        // A page past the end is clamped to the last page. With 120 items, 50 per page and page=5,
        // the index is 4; 200 >= 120, so the index becomes 119/50 = 2. For an empty list, -1/50
        // truncates to 0. The clamp uses the page size in effect at the time of the call, which is
        // 50 when called from the constructor.
        if ( (objectsPerPage*pageNumber) >= list.size() )
            pageNumber = ((list.size()-1)/objectsPerPage);
    }

    @Override
    public List getList()
    {
        // For index 2 and 50 per page, the slice runs from 100 to 150, cut to 120 for a 120-item
        // list. subList returns a view of the backing list.
        int toIndex = (objectsPerPage*pageNumber)+objectsPerPage;
        if (toIndex > list.size()) toIndex=list.size();
        return list.subList(objectsPerPage*pageNumber, toIndex);
    }

    @Override
    public int getPageNumber()
    {
        return pageNumber+1;
    }

    @Override
    public int getObjectsPerPage()
    {
        return objectsPerPage;
    }

    @Override
    public int getFullListSize()
    {
        return list.size();
    }

    @Override
    public String getSortCriterion()
    {
        return sortCriterion;
    }

    @Override
    public SortOrderEnum getSortDirection()
    {
        return sortDirection;
    }

    @Override
    public String getSearchId()
    {
        return null;
    }
    
    public interface IRequestParameters
    {
        String SORT = "sort";
        String PAGE = "page";
        String ASC="asc";
        String DESC="desc";        
        String DIRECTION = "dir";        
    }
    
}
