// Stand-in for the host platform: a listener that adds filters before a list queries.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
