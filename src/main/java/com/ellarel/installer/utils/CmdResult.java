/*
 * Immutable holder for one finished command: the full stdout, its first line, the stderr and the
 * exit code, as filled in by CmdLineExecutor.
 */
package com.ellarel.installer.utils;

public class CmdResult {
    
    private String stdout = null;
    private String firstStdoutLine = null;
    private String stderr = null;
    private int exitCode = -1;
    
    public CmdResult(String firstStdoutLine, String stdout, String stderr, int exitCode) {
        this.stdout = stdout;
        this.firstStdoutLine = firstStdoutLine;
        this.stderr = stderr;
        this.exitCode = exitCode;
    }

    
    /**
     * Null when stdout was empty, because the reader's first readLine returned null.
     */
    public String getFirstStdoutLine() {
		return firstStdoutLine;
	}


	public String getStderr() {
        return this.stderr;
    }

    public String getStdout() {
        return this.stdout;
    }

    public int getExitCode() {
        return exitCode;
    }


	@Override
	public String toString() {
		// Null fields are left out of the text, while the exit code always appears.
		return "CmdResult [" + (stdout != null ? "stdout=" + stdout + ", " : "") + (firstStdoutLine != null ? "firstStdoutLine=" + firstStdoutLine + ", " : "")
				+ (stderr != null ? "stderr=" + stderr + ", " : "") + "exitCode=" + exitCode + "]";
	}

    
}
