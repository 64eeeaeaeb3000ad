/*
 * Maps each risk level to the icon path, label text and hex colour used to show it; each constant
 * fixes all four values when it is declared.
 */
package kd.tmc.fcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Risk level shown on the risk float form: icon, label text and label colour.
 */
public enum RiskLevelEnum {

    LOW_RISK("/icons/pc/state/risk_low_28_28.png", "低风险", "RiskLevelEnum_0", "#1BA854"),
    MEDIUM_RISK("/icons/pc/state/risk_medium_28_28.png", "中风险", "RiskLevelEnum_1", "#FF991C"),
    HIGH_RISK("/icons/pc/state/risk_high_28_28.png", "高风险", "RiskLevelEnum_2", "#FB2323");

    private final String backgroundImgKey;
    private final String text;
    private final String resKey;
    private final String color;

    RiskLevelEnum(String backgroundImgKey, String text, String resKey, String color) {
        this.backgroundImgKey = backgroundImgKey;
        this.text = text;
        this.resKey = resKey;
        this.color = color;
    }

    public String getBackgroundImgKey() {
        return backgroundImgKey;
    }

    /**
     * Resolved on each call through ResManager under resKey in the tmc-fcs-common project, with
     * the Chinese text as the default.
     */
    public String getText() {
        return ResManager.loadKDString(text, resKey, "tmc-fcs-common");
    }

    public String getColor() {
        return color;
    }
}
