package com.ellarel.installer.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Scanner;

/**
 * Properties loaded from a file with every backslash kept literally.
 */
public class ConfigProperties extends Properties {
    private static final long serialVersionUID = 1L;
    private File file;   
    
    /**
     * Helper method to replace the Properties load function with a stream based version.
     * @param file - The file to be loaded and escaped.
     * @throws IOException - Thrown when loading the stream.
     */
    public void loadFile(File file) throws IOException {
        loadStream(new FileInputStream(file));
        // Set only after a successful load.
        this.file = file;
    }

    /**
     * Loads the stream to the property buffer, escaping backslashes first.
     * @param stream
     * @throws IOException
     */
    private void loadStream(FileInputStream stream) throws IOException {
        Scanner scanner = new Scanner(stream);
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        while (scanner.hasNext()) {
            String line = scanner.nextLine();
            // Doubling each backslash stops Properties.load from reading escapes or line
            // continuations, so a value like C:\new keeps its backslash instead of gaining a
            // newline.
            line = line.replace("\\", "\\\\");        
            oStream.write(line.getBytes());
            oStream.write("\n".getBytes());
        }
        scanner.close();
        super.load(new InputStreamReader(new ByteArrayInputStream(oStream.toByteArray())));
    }

    public File getFile() {
        return file;
    }
}
