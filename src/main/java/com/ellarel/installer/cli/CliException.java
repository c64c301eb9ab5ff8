/*
 * Checked exception for command-line failures that carries an exit code and a fatal flag, both
 * fixed at construction and read back through the two getters.
 */
package com.ellarel.installer.cli;

import com.ellarel.installer.api.InstallConsts;

public class CliException extends Exception {

    public CliException(String message, InstallConsts.ExitCode errorCode, boolean fatal) {
        super(message);
        this.errorCode = errorCode;
        this.fatal = fatal;
    }

    public InstallConsts.ExitCode getErrorCode() {
        return errorCode;
    }

    public boolean getFatal() {
        return fatal;
    }

    private InstallConsts.ExitCode errorCode;
    private boolean fatal;

    private static final long serialVersionUID = -6202799895152376057L;
}
