// Stand-in for the host platform: an image; its url is recorded.
package kd.bos.form.control;

import host.Records;

public class Image extends Control {
    public void setUrl(String url) {
        Records.add("url " + getKey() + ": " + url);
    }
}
