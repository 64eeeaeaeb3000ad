package kd.tmc.fcs.common.helper;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.form.IFormView;
import kd.bos.sqlscript.PreInsDataScriptBuilder;

/**
 * Export of preset data as SQL scripts the person downloads: the fund database's inserts and the
 * platform's operation rules that hide operations of the entities a rule guards.
 */
public class GenSqlHelper {

    /**
     * Would export the long-text values a script builder keeps out of its inserts as an XML file.
     * The builder puts every value, long texts included, into the INSERT statements themselves
     * (its map holds only "sql"), so there is nothing left to export.
     */
    public static void exportLongTextXml(IFormView view, Map<String, Object> scriptMap) {
    }

    /**
     * Appends to the meta script one statement per entity (sorted by number) that registers the
     * operation business rule named ruleName for that entity; the statements name no operation.
     */
    public static void exportMetaSql(PreInsDataScriptBuilder builder, StringBuilder meta, String ruleName, Set<String> entityNumbers) {
        for (String entityNumber : new TreeSet<>(entityNumbers)) {
            meta.append("INSERT INTO T_META_OPBIZRULE (FRULENAME,FENTITYNUMBER) VALUES (")
                    .append(literal(ruleName)).append(',').append(literal(entityNumber)).append(");\r\n");
        }
    }

    /** Lets the person download the script (UTF-8 text) as a file of that name. */
    public static void exportSql(IFormView view, byte[] content, String fileName) {
        view.download(fileName, content);
    }

    private static String literal(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
