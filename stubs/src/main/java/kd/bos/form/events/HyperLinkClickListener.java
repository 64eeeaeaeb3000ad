// Stand-in for the host platform: a listener of hyperlink clicks in a list.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
