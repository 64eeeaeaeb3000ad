// Stand-in for the host platform: an html panel; its content is recorded.
package kd.bos.form.control;

import host.Records;

public class Html extends Control {
    public void setConent(String content) {
        Records.add("html " + getKey() + ": " + content);
    }
}
