// Stand-in for the host platform: a listener of hyperlink clicks on entry fields in a list.
package kd.bos.form.events;

public interface EntryHyperLinkClickListener {
    void hyperLinkClick(EntryHyperLinkClickEvent evt);
}
