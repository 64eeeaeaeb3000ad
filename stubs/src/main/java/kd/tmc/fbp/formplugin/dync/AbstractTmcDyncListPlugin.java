// Replacement of the maker's library: the base of list-like dynamic forms (a filter container over an entity, conditions kept in the page cache).
package kd.tmc.fbp.formplugin.dync;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTmcDyncListPlugin extends AbstractFormPlugin {

    /** The entity the page shows. */
    protected abstract String getEntityName();

    /** The conditions kept in the page cache under "qfilters" (a JSON list of serialized filters), or null when none are kept. */
    protected List<QFilter> getQFilterFromPagCache() {
        String json = getPageCache().get("qfilters");
        if (json == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        for (Object text : SerializationUtils.fromJsonStringToList(json, String.class)) {
            filters.add(QFilter.fromSerializedString((String) text));
        }
        return filters;
    }
}
