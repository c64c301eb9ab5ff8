package com.ellarel.installer.swig;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Stand-in for the native archive extractor. The payload archives of the sample image are zip
 * files (optionally password protected) named <refKey>.xz; they are extracted with zip4j.
 * Returns 0 on success, -7 when the disk is full and -1 on any other failure.
 */
public class SwigExtractor {
    private String errorMessage;

    public int extractArchive(String archive, String destDir, String password) {
        try {
            ZipFile zip = new ZipFile(archive);
            if (zip.isEncrypted() && password != null) {
                zip.setPassword(password.toCharArray());
            }
            zip.extractAll(destDir);
            return 0;
        } catch (ZipException e) {
            errorMessage = "Could not extract " + archive + ": " + e.getMessage();
            return new File(destDir).getUsableSpace() == 0 ? -7 : -1;
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
