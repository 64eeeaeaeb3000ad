package kd.tmc.fcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Result of a repeat-control check. The values are the pushtype codes of the safety inspection.
 */
public enum RepeatCheckResultEnum {

    REPEAT("double", "重复", "RepeatCheckResultEnum_0"),
    EXCESS("over", "超额", "RepeatCheckResultEnum_1"),
    BIZCHECK("bizcheck", "业务校验", "RepeatCheckResultEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    RepeatCheckResultEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-fcs-common");
    }
}
