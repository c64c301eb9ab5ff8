/*
 * Runs an external command as a child process and gathers its exit code and its full stdout and
 * stderr text into a CmdResult. The three-argument execute does the work, and the overloads pass
 * null for a missing directory or environment. Two pooled daemon threads each drain one output
 * stream through StreamReaderTask while the caller waits for the process. The two results are then
 * collected in whatever order they finish and matched by their names INPUT and ERROR.
 */
package com.ellarel.installer.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdLineExecutor {
 
 /**
  * One thread per output stream, so stdout and stderr are read at the same time.
  */
 private static final int THREAD_POOL_SIZE = 2;
 private static Logger LOG = LoggerFactory.getLogger(CmdLineExecutor.class.getName());
 
 
 public static CmdResult execute(String ... command) throws ExecutionException, CancellationException {
	 return execute((File)null,command);
 }

 public static CmdResult execute(File path, String ... command) throws ExecutionException, CancellationException {
	 return execute(path,null,command);
 }
 
 public static CmdResult execute(Map<String, String> environment,
     String ... command) throws ExecutionException, CancellationException {
    return execute((File)null,environment,command);
 }
 
 public static CmdResult execute(File path,Map<String, String> environment,
     String ... command) throws ExecutionException, CancellationException {
   Process proc = null;
   String stdout = null;
   String stdoutFirstLine = null;
   String stderr = null;
  
   ExecutorService threadPool = null;
   try 
   {
    // This exception is caught by the outer catch and wrapped again, so the caller gets an
    // ExecutionException whose cause is another ExecutionException.
    if(command == null) {
     throw new ExecutionException(new NullPointerException("Command cannot be null"));
    }
  
    final String cmd = Arrays.toString(command);
    threadPool = 
     Executors.newFixedThreadPool(THREAD_POOL_SIZE,
      new ThreadFactory() {
       @Override
       public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, cmd);
        // Daemon reader threads do not keep the JVM alive if a stream never closes.
        thread.setDaemon(true);
        return thread;
       }
      });
    CompletionService<StreamResult> completionService = new ExecutorCompletionService<StreamResult>(threadPool);

    //cmd as one line string has to be split as String array by tokens
    if(command.length == 1 && command[0].contains(" ")) {
     // A single string with spaces, such as cmd /c dir, becomes the three tokens cmd, /c and dir;
     // quoted parts stay one token and keep their quotes.
     command = splitCommand(command[0]);
    }
    
    boolean isLauncherCommand = false;//launcher commands get an extra wait after the process exits
    for(String str: command) {
     if(str.contains("rundll32 shell32.dll,ShellExec_RunDLL") || str.contains("nohup")) {
      isLauncherCommand = true;
      break;
     }
    }
    
    ProcessBuilder pb = new ProcessBuilder(command);
    pb.directory(path);
    Map<String, String> env = pb.environment();
    
    // A non-null map replaces the inherited environment entirely instead of adding to it, so an
    // empty map leaves the child with no variables.
    if (environment != null) {
        env.clear();
        env.putAll(environment);
    }
    LOG.trace("Execution env:"+env);
    proc = pb.start();
    
    //open streams to handle the stdout, and sterr
    Callable<StreamResult> stdOutTask = new StreamReaderTask(proc.getInputStream(), "INPUT");
    Callable<StreamResult> stdErrTask = new StreamReaderTask(proc.getErrorStream(), "ERROR");

   // The readers start before waitFor so the pipes keep draining; a child that fills a pipe nobody
   // reads would block, and waitFor would never return.
   completionService.submit(stdOutTask);
   completionService.submit(stdErrTask);
    
    int count = 2;
    proc.waitFor();
    if(isLauncherCommand) {
     try {
      // Adds a fixed three seconds after the process exits; any interrupt during the pause is
      // ignored.
      Thread.sleep(3000);
     } catch (Throwable t) {
      //intentional do nothing
     }
    } 
    try {
     for(int i = 0; i < count; i++) {
      // take returns futures in completion order, not submission order, so each result is routed
      // by its name.
      Future<StreamResult> f = completionService.take();
      StreamResult sr = f.get();
      if(sr.getName().equalsIgnoreCase("INPUT")) {
       stdout = sr.getOutput();
       stdoutFirstLine = sr.getFirstLine();
      }
      if(sr.getName().equalsIgnoreCase("ERROR")) {
       stderr = sr.getOutput();
      }
     } 
    } catch (InterruptedException ie) {
     LOG.debug("InterruptedException while getting the streams");
     // Rethrown to the outer catch, which turns it into a CancellationException.
     throw ie;
    }
    catch (ExecutionException ee) {
     LOG.debug("Error occurred getting the streams");
     // This wrapper is caught by the outer catch(Exception) and wrapped once more.
     throw new ExecutionException("Error occurred getting the streams: " +  ee.getMessage(), ee);
    }   
    
    return new CmdResult(stdoutFirstLine, stdout, stderr, proc.exitValue());
   } catch (InterruptedException e) {
    String command_ = Arrays.toString(command);
    LOG.debug("InterruptedException executing the command: " + command_ , e);
    throw new CancellationException("Error occurred executing the command: " + command_);
   }
   catch(Exception e) {
    String command_ = Arrays.toString(command);
    LOG.debug("Error occurred executing the command: " + command_ , e);
    throw new ExecutionException("Error occurred executing the command: " + command_ , e);
   }
   finally {
    // Shutdown and destroy run on every path, including a normal exit where the process has
    // already ended.
    if(threadPool != null) {
     try {threadPool.shutdown();} catch(Throwable t) {}
    }
    if (proc != null) {
     try {proc.destroy();} catch(Throwable t) {}
    }
   }
 }
 
 /**
  * Splits a command line on spaces, keeping quoted parts together.
  */
 private static String[] splitCommand(String command) throws Exception {
  List<String> parts = new ArrayList<String>();
  // StringTokenizer drops empty tokens, so runs of spaces collapse, and a quoted part with two
  // inner spaces is rejoined with one.
  StringTokenizer tok = new StringTokenizer(command, " ");
  while(tok.hasMoreTokens()) {
   String current = tok.nextToken();
   if(current.startsWith("\"")) {
    // Keeps joining until a token ends with a quote; a lone quote token both starts and ends with
    // one, which is why the length check is needed. For run "a b" c this yields run, "a b" and c
    // with the quotes kept. Running out of tokens throws, and execute wraps that as an
    // ExecutionException.
    while(!current.endsWith("\"") || current.length() == 1) {
     try {
      current = current + " " + tok.nextToken();
     } catch (NoSuchElementException nsee) {
      throw new Exception("Unmatched quotes");
     }
    }
   }
   parts.add(current);
  }
  return parts.toArray(new String[0]);
 }
}
