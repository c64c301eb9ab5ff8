/*
 * Reads one of a child process's output streams to its end on a pool thread and returns the whole
 * text, its first line and the stream's name as a StreamResult.
 */
package com.ellarel.installer.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

/**
 * For internal use only. 
 * Provides a callable handle to read the streams (stdout, stderr) 
 * created for a sub-process
 *
 */
class StreamReaderTask implements Callable {

  InputStream is = null;
  String isName = null;
  
  public StreamReaderTask(InputStream in, String name) {
    this.is = in;
    this.isName = name;
  }
  
  /**
   * Lines are joined with single newlines and no trailing one, so a, CRLF, b, LF becomes a,
   * newline, b with first line a; an empty stream gives an empty string and a null first line.
   */
  public StreamResult readStream() throws Exception {
    BufferedReader rdr = null;
    StringBuffer sb = new StringBuffer();
    String line = null;
    String firstLine = null;
    try {
      // No charset is given, so the bytes are decoded with the platform default.
      rdr = new BufferedReader(new InputStreamReader(this.is));
      line = rdr.readLine();
      firstLine = line;
      while (line != null) {
        sb.append(line);
        line = rdr.readLine();
        if(line != null) {
    	  sb.append("\n");
        }
      }
    } catch(Exception e) {
      throw e;
    } finally {
      if(rdr != null) {
        rdr.close();
      }
    }
    return new StreamResult(isName, sb.toString(), firstLine);
  } 
  
  @Override
  public Object call() throws Exception {
    return readStream(); 
  }
  
}
