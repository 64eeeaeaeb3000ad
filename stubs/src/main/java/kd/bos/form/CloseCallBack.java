// Stand-in for the host platform: whom to tell (plug-in and action id) when a shown form closes.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    /** The class of the plug-in to tell, when given by name. */
    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
