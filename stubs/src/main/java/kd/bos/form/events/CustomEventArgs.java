// Stand-in for the host platform: a custom event sent to all plug-ins of a view.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public CustomEventArgs(Object source) {
        super(source);
    }
}
