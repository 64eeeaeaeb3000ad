package kd.tmc.fcs.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Operation types offered for choice. RISK_TRADE_WARN_LIST holds the operation types a
 * risk-trade warning may be raised on (field warnop of fcs_risktrade_warn).
 */
public class OpreatTypeProp {
    public static final List<String> RISK_TRADE_WARN_LIST = Collections.unmodifiableList(Arrays.asList("save", "submit", "audit"));
}
