// Stand-in for the host platform: the options of a property tree (which property classes, entries, key prefixes).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class PropTreeBuildOption {
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private boolean includeChildEntity = true;
    private boolean includeEntryEntityAsKeyPrefix;

    public PropTreeBuildOption() {
    }

    /** Only properties of the matched class (and its subclasses); the first argument is not used. */
    public PropTreeBuildOption(Object unused, Class<?> matched) {
        matchedClassTypes.add(matched);
    }

    public void addMatchedClassTypes(Class<?> matched) {
        matchedClassTypes.add(matched);
    }

    /** The classes a property must be an instance of; empty means every field. */
    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
    }

    public void setSpecialTreatmentMulBDProp(boolean specialTreatmentMulBDProp) {
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
    }

    public void setCurrentEntity(String currentEntity) {
    }
}
