package com.ellarel.installer.utils;

/**
 * For internal use only.
 * The text read from one stream (stdout or stderr) of a sub-process by a StreamReaderTask.
 */
class StreamResult {

    private String name = null;
    private String output = null;
    private String firstLine = null;

    StreamResult(String name, String output, String firstLine) {
        this.name = name;
        this.output = output;
        this.firstLine = firstLine;
    }

    public String getName() {
        return name;
    }

    public String getOutput() {
        return output;
    }

    public String getFirstLine() {
        return firstLine;
    }
}
