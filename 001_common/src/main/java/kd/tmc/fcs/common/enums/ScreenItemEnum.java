package kd.tmc.fcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Screening items of a diagnosis item (field screenitem of fcs_riskdiagitem and of the screening
 * model's sub-entry). The value is the stored code.
 */
public enum ScreenItemEnum {

    TRADE_ONESELF("trade_oneself", "地址自有大概率交易", "ScreenItemEnum_0"),
    GROUP_BUSINESS("group_business", "集团大概率业务", "ScreenItemEnum_1"),
    TRADE_AMOUNT("trade_amount", "大额异动", "ScreenItemEnum_2"),
    TRADE_FREQUENCY("trade_frequency", "高频异动", "ScreenItemEnum_3"),
    TRADE_TIME("trade_time", "时段异动", "ScreenItemEnum_4"),
    RECPAY_RELATION("recpay_relation", "收付自有关系异常", "ScreenItemEnum_5"),
    UNIT_RELATION("unit_relation", "单位往来关系异常", "ScreenItemEnum_6"),
    BUSINESS_RELATION("business_relation", "业务往来关系异常", "ScreenItemEnum_7"),
    TRADE_INTERCHANGE("trade_interchange", "套汇诊断", "ScreenItemEnum_8");

    private final String value;
    private final String name;
    private final String resKey;

    ScreenItemEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * Display name of the item with this code, or null when no item has it.
     */
    public static String getName(String value) {
        for (ScreenItemEnum item : values()) {
            if (item.value.equals(value)) {
                return ResManager.loadKDString(item.name, item.resKey, "tmc-fcs-common");
            }
        }
        return null;
    }
}
