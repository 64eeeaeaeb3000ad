// Stand-in for the host platform: gives a list its rows: the listed entity's rows under the list's filters, one page at a time.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entity;
    private String selectFields;
    private QFilter[] filters;
    private String orderBy;

    /** What the list queries: set by the list before it asks for rows. */
    public void setQuery(String entity, String selectFields, QFilter[] filters, String orderBy) {
        this.entity = entity;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entity, selectFields, filters, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType());
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
