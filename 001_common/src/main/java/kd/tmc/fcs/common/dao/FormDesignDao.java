package kd.tmc.fcs.common.dao;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * Names from the design metadata of forms: the display name of a form and the names of its
 * operations.
 */
public class FormDesignDao {

    /** The display name of the form (or entity) formNumber; null when no form is named. */
    public static String getDesignFormName(String formNumber) {
        if (formNumber == null || formNumber.trim().isEmpty()) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(formNumber).getDisplayName().getLocaleValue();
    }

    /** The name of the operation operateKey of entityNumber, or null when the form has no such operation. */
    public static String getOperationName(String entityNumber, String operateKey) {
        Map<String, String> operation = EntityMetadataCache.getDataEntityType(entityNumber).getOperations().get(operateKey);
        return operation == null ? null : operation.get("name");
    }
}
