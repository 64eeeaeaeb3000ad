// Stand-in for the host platform: a button; its icon url is recorded.
package kd.bos.form.control;

import host.Records;

public class Button extends Control {
    public void setUrl(String url) {
        Records.add("url " + getKey() + ": " + url);
    }
}
