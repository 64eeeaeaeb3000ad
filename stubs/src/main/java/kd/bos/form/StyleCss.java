// Stand-in for the host platform: the inline size of a shown form (not kept).
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
