/*
 * Runs an external command as a subprocess and returns its standard output, standard error and
 * exit code in a CommandResult. The three short overloads pass null for the missing working
 * directory or environment and end in the four-argument execute. That method may first re-split a
 * single space-containing string into arguments with splitCommand, then starts the process and
 * hands each output pipe to a StreamReader on a two-thread daemon pool. It waits for the process
 * and collects both reader results through a completion service in whatever order they finish. The
 * pool is shut down and the process destroyed in the finally block; an interrupt surfaces as
 * CancellationException and other failures as ExecutionException.
 */
package com.ellarel.installer.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

public class CmdLineExecutor {
  private static Logger logger =
      Logger.getLogger("com.ellarel.installer.utils.CmdLineExecutor");

  /**
   * Serves as both the thread count and the number of results the collection loop takes, one per
   * stream; draining stdout and stderr at the same time keeps the child from stalling on a full
   * pipe.
   */
  private static final int POOL_SIZE = 2; // 2 threads: input/error streams

  /**
   * A null directory and null environment make the child inherit the current working directory and
   * this JVM's environment.
   */
  public static CommandResult execute(String... command) throws ExecutionException, CancellationException {
    return execute((File) null, (Map<String, String>) null, command);
  }

  public static CommandResult execute(File workingDirectory, String... command)
      throws ExecutionException, CancellationException {
    return execute(workingDirectory, (Map<String, String>) null, command);
  }

  public static CommandResult execute(Map<String, String> env, String... command)
      throws ExecutionException, CancellationException {
    return execute((File) null, env, command);
  }

  public static CommandResult execute(File workingDirectory, Map<String, String> env,
      String... command) throws ExecutionException, CancellationException {
    String rawInputStream = null;
    String inputStream = null;
    String errorStream = null;
    ExecutorService pool = null; // handle to the pool of threads
    Process process = null; // subprocess called according to input string
    try {

      // This ExecutionException is caught by the generic handler below and wrapped again, with the
      // command shown as "null".
      if (command == null) {
        throw new ExecutionException(new NullPointerException("Command cannot be null"));
      }
      // Taken before any splitting, so both reader threads carry the command as the caller passed
      // it, e.g. "[ls -l]".
      final String threadName = Arrays.toString(command);
      // Daemon threads cannot keep the JVM alive if a reader is still blocked on a pipe.
      pool = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread ret = new Thread(r, threadName);
          ret.setDaemon(true);
          return ret;
        }
      });
      CompletionService<StreamResult> completionService =
          new ExecutorCompletionService<StreamResult>(pool);

      // Only a one-element command is re-split; "cmd /c \"a b\"" becomes ["cmd", "/c", "\"a b\""],
      // with the quotes kept. Longer arrays are used as given.
      if (command.length == 1 && command[0].contains(" ")) {
        command = splitCommand(command[0]);
      }

      // Matching commands get an extra pause after waitFor.
      boolean executingShellCmd = false;
      for (String cmd : command) {
        if (cmd.contains("rundll32 shell32.dll,ShellExec_RunDLL")
            || cmd.contains("nohup")) {
          executingShellCmd = true;
          break;
        }
      }
      // start the process
      ProcessBuilder b = new ProcessBuilder(command);
      b.directory(workingDirectory);
      Map<String, String> actualEnv = b.environment();
      // A non-null map replaces the inherited environment entirely, so an empty map starts the
      // child with no variables; null keeps the inherited one.
      if (env != null) {
        actualEnv.clear();
        actualEnv.putAll(env);
      }
      logger.trace("Execution env:" + actualEnv);
      process = b.start();

      // get input stream reader & execute in separate thread
      completionService.submit(new StreamReader(process.getInputStream(), "INPUT"));
      // get error stream reader & execute in separate thread
      completionService.submit(new StreamReader(process.getErrorStream(), "ERROR"));

      // wait for process to complete...
      process.waitFor();

      // Waits 3 seconds for these commands; any interruption of the sleep is ignored.
      if (executingShellCmd) {
        try {
          Thread.sleep(3000); // sleep 3 sec to make sure it finishes executing
        } catch (Throwable e) {

        }
      }

      // wait/get input and error streams and close
      try {
        // get process input and error streams
        for (int i = 0; i < POOL_SIZE; ++i) {
          // wait for stream future complete and return with its results
          Future<StreamResult> getStream = completionService.take();
          // Futures arrive in completion order, so the stream name, not the loop index, decides
          // which variable is filled; the raw text comes only from the INPUT reader. A reader that
          // threw makes get() raise ExecutionException.
          StreamResult sr = getStream.get(); // will contain formatted string
                                             // and the actual lines

          // store the results based on the stream name (either
          // INPUT or ERROR)
          if (sr.getStreamName().equalsIgnoreCase("INPUT")) {
            inputStream = sr.getText();
            rawInputStream = sr.getRaw();
          }
          if (sr.getStreamName().equalsIgnoreCase("ERROR")) {
            errorStream = sr.getText();
          }

        }
      } catch (InterruptedException e) {
        logger.debug("InterruptedException while getting the streams");
        // Rethrown so the outer handler turns it into a CancellationException.
        throw e;
      } catch (ExecutionException e) {
        logger.debug("Error occurred getting the streams");
        // This is caught by the outer catch (Exception) and wrapped once more with the command
        // text.
        throw new ExecutionException(
            "Error occurred getting the streams: " + e.getMessage(), e);
      }

      // exitValue() does not throw here because waitFor() has already returned.
      CommandResult ret =
          new CommandResult(rawInputStream, inputStream, errorStream, process.exitValue());

      return ret;

    } catch (InterruptedException ex) {
      // By now command may be the split array rather than the caller's argument.
      String cmdString = Arrays.toString(command);
      logger.debug("InterruptedException executing the command: " + cmdString, ex);
      throw new CancellationException(
          "Error occurred executing the command: " + cmdString);
    } catch (Exception e) {
      // cannot get too much info about exception thrown
      String cmdString = Arrays.toString(command);
      logger.debug("Error occurred executing the command: " + cmdString, e);
      throw new ExecutionException(
          "Error occurred executing the command: " + cmdString, e);
    } finally {
      // clean up
      if (pool != null)
        try {
          // shutdown() does not interrupt running readers; destroy() below then ends the child if
          // it is still alive, such as after an exception.
          pool.shutdown();
        } catch (Throwable t) {
        }

      if (process != null)
        try {
          process.destroy();
        } catch (Throwable t) {
        }

    }

  }

  /**
   * Splits on single spaces; a token opening with a double quote absorbs following tokens until
   * one ends with a quote. Runs of spaces collapse because StringTokenizer yields no empty tokens,
   * so "\"a  b\"" becomes "\"a b\"". A lone quote both starts and ends with a quote, hence the
   * length check. Running out of tokens throws "Unmatched quotes", which execute wraps in an
   * ExecutionException.
   */
  private static String[] splitCommand(String command) throws Exception {
    List<String> result = new ArrayList<String>();
    StringTokenizer tokens = new StringTokenizer(command, " ");

    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      if (token.startsWith("\"")) {
        // This token is an opening quote. Keep adding
        // tokens until you find a closing quote.
        try {
          while (!token.endsWith("\"") || token.length() == 1) {
            token += " " + tokens.nextToken();
          }
        } catch (NoSuchElementException e) {
          throw new Exception("Unmatched quotes");
        }
      }
      result.add(token);
    }
    return result.toArray(new String[0]);
  }
}
