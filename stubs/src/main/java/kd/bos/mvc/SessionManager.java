// Stand-in for the host platform: the session's open views by page id.
package kd.bos.mvc;

import host.Forms;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view with the page id, or null. */
    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }
}
