package kd.tmc.fcs.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * BLACK_LIST holds the target bills whose repeat control is checked synchronously and whose
 * operations are already guarded, OPKEYS the operations already guarded on them.
 */
public class PayAccesslProp {
    public static final List<String> BLACK_LIST = Collections.unmodifiableList(Arrays.asList("cas_paybill", "cas_agentpaybill"));
    public static final List<String> OPKEYS = Collections.unmodifiableList(Arrays.asList("save", "submit", "audit"));
}
