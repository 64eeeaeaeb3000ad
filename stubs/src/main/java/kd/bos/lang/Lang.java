// Stand-in for the host platform: the user's language (this stand-in runs in zh_CN only).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
