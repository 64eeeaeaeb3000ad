// Replacement of the maker's library: the base of basedata edit plug-ins (the edited entity and its permission item).
package kd.tmc.fbp.formplugin.bd;

import kd.bos.base.AbstractBasePlugIn;

public abstract class TmcBaseDataEdit extends AbstractBasePlugIn {

    /** The number of the edited entity. */
    public String getDataEntityName() {
        return getModel().getDataEntityType().getName();
    }

    /** The permission item the organisation checks are made for (viewing). */
    public String getPermissionItem() {
        return "47150e89000000ac";
    }
}
