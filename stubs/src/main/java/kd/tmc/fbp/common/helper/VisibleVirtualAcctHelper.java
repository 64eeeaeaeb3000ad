// Replacement of the maker's library: the filter that hides virtual bank accounts.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class VisibleVirtualAcctHelper {

    /** On bd_accountbanks: only accounts that are not virtual. */
    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "=", false);
    }
}
