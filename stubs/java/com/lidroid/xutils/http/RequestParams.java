// Stand-in for xUtils 2's HTTP part: headers and body parameters (text or file) of one request.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    /** One body parameter; exactly one of value and file is set. */
    public static final class Part {
        public final String name;
        public final String value;
        public final File file;

        Part(String name, String value, File file) {
            this.name = name;
            this.value = value;
            this.file = file;
        }
    }

    private final List<String[]> headers = new ArrayList<>();
    private final List<Part> bodyParts = new ArrayList<>();

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParts.add(new Part(name, value, null));
    }

    public void addBodyParameter(String name, File file) {
        bodyParts.add(new Part(name, null, file));
    }

    public List<String[]> getHeaders() {
        return headers;
    }

    public List<Part> getBodyParts() {
        return bodyParts;
    }
}
