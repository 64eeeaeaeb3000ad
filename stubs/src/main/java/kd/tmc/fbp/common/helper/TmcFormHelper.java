// Replacement of the maker's library: facts about forms (the application a form belongs to).
package kd.tmc.fbp.common.helper;

public class TmcFormHelper {

    /** The application of a form: the prefix of its number (fcs_riskdiagitem belongs to fcs). */
    public static String getAppId(String formId) {
        int cut = formId.indexOf('_');
        return cut > 0 ? formId.substring(0, cut) : formId;
    }
}
