// Stand-in for the host platform: the session's views: open views by page id, the current view, the confirm waiting for an answer.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class Forms {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static FormView current;
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;

    private Forms() {
    }

    /** The open view with the page id, or null. */
    public static IFormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** The view the runner's commands act on, or null when none is open. */
    public static FormView current() {
        return current;
    }

    /** Opens a form (or list) as a new root view, which becomes the current view. */
    public static FormView open(FormShowParameter parameter) {
        new FormView(parameter, null).open(true);
        return current;
    }

    static void register(FormView view, boolean makeCurrent) {
        VIEWS.put(view.getPageId(), view);
        if (makeCurrent) {
            current = view;
        }
    }

    /** Forgets a closed view; when it was current, its nearest open parent becomes current. */
    static void unregister(FormView view) {
        VIEWS.remove(view.getPageId());
        if (current == view) {
            FormView up = view.getParent();
            while (up != null && up.isClosed()) {
                up = up.getParent();
            }
            current = up;
        }
    }

    static void confirm(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    /** Answers the confirm waiting for an answer: its plug-in's confirmCallBack runs. */
    public static void answer(boolean yes) {
        if (confirmListener == null) {
            throw new IllegalStateException("No confirm is waiting for an answer");
        }
        ConfirmCallBackListener listener = confirmListener;
        FormView view = confirmView;
        confirmListener = null;
        confirmView = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(),
                yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
        }
    }

    /** The message of an error as a person sees it (the innermost cause). */
    public static String message(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause != cause.getCause()) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }

    static void error(Throwable e) {
        Records.add("error: " + message(e));
    }
}
