package psi.bioreactor.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uruchomienie pliku wsadowego/polecenia z okreśolonego katalogu
 */
public class ProcessRunner {

    private final static Logger logger = Logger.getLogger(ProcessRunner.class.getName());

    private final static String SH_WIN = "cmd";
    private final static String SH_LIN = "/bin/sh";

    private static String SH;
    private static String SH_SWITCH;

    static {
        // The shell is chosen once when the class loads: "cmd /C" when os.name starts with
        // "Windows", otherwise "/bin/sh -c".
        String operatingSystem = System.getProperty("os.name");
        if (operatingSystem.startsWith("Windows")) {
            SH = SH_WIN;
            SH_SWITCH = "/C";
        } else {
            SH = SH_LIN;
            SH_SWITCH = "-c";
        }
    }

    
    private String cmd;

    private StringBuilder out;

    private boolean redirectError;

    private boolean wait = true;

    private OutputListener outputListener;

    private File currentDir;

    /**
     * Uruchomienie synchroniczne.
     * @param redirectError Przekieruj błędy do wyjścia
     */
    public ProcessRunner(boolean redirectError) {
        this(redirectError, true);
    }

    /**
     * Uruchomienie z wyborem trybu.
     * @param redirectError Przekieruj błędy do wyjścia
     * @param wait Synchronicznie/asynchronicznie
     */
    public ProcessRunner(boolean redirectError, boolean wait) {
        this.redirectError = redirectError;
        this.wait = wait;
    }

    public void setOutputListener(OutputListener listener) {
        this.outputListener = listener;
    }

    public ProcessRunner currentDir(String dir) {
        // A relative path is resolved against the JVM working directory at the time of this call.
        currentDir = new File(dir).getAbsoluteFile();
        return this;
    }

    /**
     * Uruchomieni z listą argumentów.
     * @param args  String-li.
     * @return Kod wyjścia procesu lub 0 przy uruchomieniu asynchronicznym
     * @throws IOException
     * @throws InterruptedException
     */
    public int run(String... args) throws IOException, InterruptedException {
        return run(Level.OFF, null, args);
    }

    /**
     * Uruchomieni z listą argumentów.
     * @param argList  Argument-y
     * @return Kod wyjścia procesu lub 0 przy uruchomieniu asynchronicznym
     * @throws IOException
     * @throws InterruptedException
     */
    public int run(List<String> argList) throws IOException, InterruptedException {
        return run(Level.OFF, null, argList);
    }

    /**
     * Uruchomienie z konkretnym loggerem.
     * Ewentualnie zapis wyjścia do pliku.
     * @param logLevel Loggować czy nie (i co).
     * @param file Plik. Jeśli podany to output idzie do pliku
     * @param args Argumenty polecenia
     * @return Kod wyjścia procesu lub 0 przy uruchomieniu asynchronicznym
     * @throws IOException
     * @throws InterruptedException
     */
    public int run(Level logLevel, File file, String... args) throws IOException, InterruptedException {
        List<String> argList = Arrays.asList(args);
        return run(logLevel, file, argList);
    }

    public int run(Level logLevel, File file, List<String> argList) throws IOException, InterruptedException {
        // Without a set directory, the JVM working directory is fixed on the first run and kept
        // for later runs.
        if (currentDir == null) {
            currentDir = new File(".").getCanonicalFile();
        }
        ProcessBuilder bld = new ProcessBuilder(argList);
        // A missing or non-directory path is ignored, and the process then starts in the JVM
        // working directory.
        if (currentDir.exists() && currentDir.isDirectory()) {
            bld.directory(currentDir);
        }
        bld.redirectInput(ProcessBuilder.Redirect.INHERIT);
        // With redirectError, stderr is merged into stdout and is captured or logged together with
        // it.
        bld.redirectErrorStream(redirectError);
        if(file!=null) {
            // Both streams go to the same file, and the file is truncated first.
            bld.redirectErrorStream(true);
            bld.redirectOutput(file);
            bld.redirectError(file);
        } else if(!wait) {
            bld.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            bld.redirectError(ProcessBuilder.Redirect.INHERIT);
        } else {
            bld.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        Process proc = bld.start();
        // cmd and out are reset only after a successful start. If start throws, they keep the
        // values from the previous run.
        cmd = argList.get(0);
        out = new StringBuilder();
        // When a file is given, nothing is read and output() stays empty.
        if (wait) {
            if (file == null) {
                InputStream in = proc.getInputStream();
                try (Reader reader = new InputStreamReader(in)) {
                    int c;
                    boolean nl = false;
                    StringBuilder lineBld = new StringBuilder();
                    while ((c = reader.read()) != -1) {
                        // A backspace erases the last captured character and is not stored itself,
                        // so "ab\bc" leaves "ac" in out.
                        if(c != '\b') {
                            out.append((char) c);
                        } else if(out.length()>0) {
                            out.setLength(out.length()-1); // Backspace
                        }
                        // A line is passed on only when the next ordinary character arrives after
                        // '\n' or '\b'. "ab\bc" reaches the listener as "ab" and then "c". A '\r'
                        // stays in the line, and blank lines are never sent.
                        if (c == '\n' || c=='\b') {
                            nl = true;
                        } else {
                            if (nl) {
                                nl = false;
                                if (logLevel!=Level.OFF && logger.isLoggable(logLevel)) {
                                    logger.log(logLevel, "PROC: " + lineBld);
                                }
                                if (outputListener != null) {
                                    outputListener.output(lineBld.toString());
                                }
                                lineBld.setLength(0);
                            }
                            lineBld.append((char) c);
                        }
                    }
                    // Text after the last newline is still sent when the stream ends.
                    if (lineBld.length() > 0) {
                        if (logLevel!=Level.OFF && logger.isLoggable(logLevel)) {
                            logger.log(logLevel, "PROC: " + lineBld);
                        }
                        if (outputListener != null) {
                            outputListener.output(lineBld.toString());
                        }
                    }
                }
            }
            // The exit code is awaited only after stdout has been read to the end, so the child
            // does not block on a full pipe.
            return proc.waitFor();
        } else {
            // Asynchronous runs return 0 and give no exit status.
            return 0;
        }
    }

    /**
     * Uruchomienie polecenia danego jako lista.
     * @param args Argumenty juz rozbite
     * @return
     */
    public int runShell(String ...args) throws IOException, InterruptedException {
        return runShell(Level.OFF, null, args);
    }

    /**
     * Uruchomienie polecenia danego jako lista pod odpowiednią powłoką
     * @param logLevel Loggować czy nie (i co).
     * @param file Plik. Jeśli podany to output idzie do pliku
     * @param args Argumenty polecenia
     * @return Kod wyjścia procesu lub 0 przy uruchomieniu asynchronicznym
     * @throws IOException
     * @throws InterruptedException
     */
    public int runShell(Level logLevel, File file, String... args) throws IOException, InterruptedException {
        // run replaces this value with the shell name once the process starts.
        cmd = SH+" "+SH_SWITCH+" "+Arrays.toString(args);
        StringBuilder bld = new StringBuilder();
        // Arguments are joined with single spaces and no quoting, and the shell splits them again.
        // For example, {"ls", "-l"} becomes sh -c "ls -l", and an argument that contains a space
        // is split.
        for(String arg : args) {
            bld.append(arg).append(" ");
        }
        if(bld.length()>0) {
            bld.setLength(bld.length()-1);
        }
        return run(logLevel, file, SH, SH_SWITCH, bld.toString());
    }

    /**
     * Uruchomienie ze wszystkie argumenty sa zawarte w pliku exec-a
     * @param args Tablica argumentów
     * @return Jak w {@link #run(Level, File, String...)}
     * @throws IOException
     * @throws InterruptedException
     */
    public int runBatch(String ...args) throws IOException, InterruptedException {
        return runBatch(Level.OFF, null, args);
    }

    /**
     * Uruchomienie ze wszystkie argumenty sa zawarte w pliku exec-a.
     * @param logLevel Loggować czy nie (i co).
     * @param file Plik. Jeśli podany to output idzie do pliku
     * @param args Argumenty
     * @return Jak w {@link #run(Level, File, String...)}
     * @throws IOException
     * @throws InterruptedException
     */
    public int runBatch(Level logLevel, File file, String ...args) throws IOException, InterruptedException {
        // On Windows the batch file goes through cmd /C. Elsewhere it is executed directly.
        boolean isWindows = SH_WIN.equals(SH);
        if(isWindows) {
            return runShell(logLevel, file, args);
        } else {
            return run(logLevel, file, args);
        }
    }

    /**
     * Wyjscie komendy.
     * @return
     */
    public String output() {
        // Holds the stdout captured by the latest waited run. It is empty when output went to a
        // file or the run was asynchronous.
        return out.toString();
    }

    public String getCmd() {
        return cmd;
    }

    /**
     * Listener wyjscia procesu.
     */
    public interface OutputListener {

        /** Wyjście z polecnia */
        void output(String line);
    }
}
