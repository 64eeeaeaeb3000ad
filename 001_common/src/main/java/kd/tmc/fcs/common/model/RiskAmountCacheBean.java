package kd.tmc.fcs.common.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * One paying/receiving account pair at one amount with the ids of its bills. Kept serialised in
 * the distributed cache.
 */
public class RiskAmountCacheBean implements Serializable {

    private static final long serialVersionUID = -2271460617013658921L;

    private String payAccount;

    private String recAccount;

    private Set<Long> ids = new HashSet<>(4);

    public String getPayAccount() {
        return payAccount;
    }

    public void setPayAccount(String payAccount) {
        this.payAccount = payAccount;
    }

    public String getRecAccount() {
        return recAccount;
    }

    public void setRecAccount(String recAccount) {
        this.recAccount = recAccount;
    }

    public Set<Long> getIds() {
        return ids;
    }

    public void addAllIds(Collection<Long> billIds) {
        ids.addAll(billIds);
    }
}
