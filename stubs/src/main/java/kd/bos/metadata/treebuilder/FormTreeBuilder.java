// Stand-in for the host platform: builds the property tree of an entity (the picker's field list).
package kd.bos.metadata.treebuilder;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public final class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    /**
     * The entity as the root; one child per matching head field, then (when child entities are included) one node
     * per entry holding its matching fields, keyed "entry.field" when the entry is a key prefix.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(type.getName(), text(type));
        addFields(root, type, null, option);
        return root;
    }

    private static void addFields(TreeNode node, EntityType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if (option.isIncludeChildEntity()) {
                    EntityType entry = ((EntryProp) p).getItemType();
                    TreeNode entryNode = new TreeNode(entry.getName(), text(entry));
                    addFields(entryNode, entry, option.isIncludeEntryEntityAsKeyPrefix() ? entry.getName() : null, option);
                    if (!entryNode.getChildren().isEmpty()) {
                        node.getChildren().add(entryNode);
                    }
                }
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && matches(p, option.getMatchedClassTypes())) {
                String caption = p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
                node.getChildren().add(new TreeNode(prefix == null ? p.getName() : prefix + "." + p.getName(), caption));
            }
        }
    }

    private static boolean matches(IDataEntityProperty p, List<Class<?>> classes) {
        if (classes.isEmpty()) {
            return true;
        }
        for (Class<?> c : classes) {
            if (c.isInstance(p)) {
                return true;
            }
        }
        return false;
    }

    private static String text(EntityType type) {
        return type.getDisplayName() == null ? type.getName() : type.getDisplayName().getLocaleValue();
    }
}
