// Stand-in for the host platform: the plug-ins of a view as one target (custom events go to every plug-in).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import host.Records;
import kd.bos.form.events.CustomEventArgs;

public class FormViewPluginProxy {
    private final List<AbstractFormPlugin> plugins;

    public FormViewPluginProxy(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void fireCustomEvent(CustomEventArgs args) {
        Records.add("custom event: " + args.getClass().getSimpleName());
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(args);
        }
    }
}
