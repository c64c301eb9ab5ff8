package com.ellarel.installer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.image.ImageBuilder;
import stubs.server.VendorServer;

/**
 * Test helper: a sample product image built by the image builder stand-in into a temporary
 * folder, a temporary home (user.home and REG_LOCATION), and the installer or XIC started as a
 * process the way the README starts them, through their start scripts.
 */
public class TestEnv {

    /** Output and exit code of a finished process. */
    public static class Result {
        public final int exit;
        public final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }

        @Override
        public String toString() {
            return "exit " + exit + ":\n" + out;
        }
    }

    public final Path dir;
    /** The image builder's output: install/, update/, downloads/, notifications.xml. */
    public final Path images;
    public final Path home;
    /** Settings given to every process as environment variables. */
    public final Map<String, String> env = new HashMap<String, String>();

    public TestEnv() throws Exception {
        dir = Files.createTempDirectory("installer-test");
        // the images take some 30 MB: removed when the test JVM ends
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir.toFile())));
        images = dir.resolve("images");
        home = dir.resolve("home");
        Files.createDirectories(home);
        new ImageBuilder(Path.of("").toAbsolutePath(), images).build();
    }

    public Path image() {
        return images.resolve("install");
    }

    /** A copy of the sample image without payload/: an install from it downloads the payload. */
    public Path webImage() throws IOException {
        Path web = dir.resolve("web");
        try (Stream<Path> files = Files.walk(image())) {
            for (Path f : (Iterable<Path>) files.filter(f -> !f.startsWith(image().resolve("payload")))::iterator) {
                Files.copy(f, web.resolve(image().relativize(f).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return web;
    }

    public Path updateImage() {
        return images.resolve("update");
    }

    /** Points every server address setting at a vendor service stand-in on this machine. */
    public VendorServer startServer() throws IOException {
        return startServer(0);
    }

    /** A stand-in on the given port (0: any free one), e.g. again on the port of a stopped one. */
    public VendorServer startServer(int port) throws IOException {
        VendorServer server = new VendorServer(port, images.resolve("downloads").toFile(),
                images.resolve("notifications.xml").toFile(), images.resolve("installClientInfo.dat").toFile());
        server.start();
        String base = "http://127.0.0.1:" + server.getPort();
        env.put("ELLAREL_URL", base + "/swhelp");
        env.put("ELLAREL_NOTIFICATION_URL", base + "/swhelp");
        env.put("AUTHENTICATION_PROTOCOL", "http");
        env.put("AUTHENTICATION_URL", "127.0.0.1");
        env.put("AUTHENTICATION_PORT", Integer.toString(server.getPort()));
        env.put("OMS_Downloadlink_URL", base + "/wi/v1/downloadlink");
        env.put("OMS_Metric_URL", base + "/wi/v1/metric");
        env.put("USE_LOCAL_SERVER", "false");
        return server;
    }

    /** Runs root/xsetup with the arguments, in root. */
    public Result xsetup(Path root, String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(root.resolve("xsetup").toString());
        cmd.addAll(Arrays.asList(args));
        return run(root, stdin, cmd);
    }

    /** Writes a config file for -c from key=value lines. */
    public Path config(String... lines) throws IOException {
        Path cfg = Files.createTempFile(dir, "cfg", ".txt");
        Files.write(cfg, Arrays.asList(lines), StandardCharsets.UTF_8);
        return cfg;
    }

    /** Installs from the sample image into dest, with the EULAs accepted and a config of these lines. */
    public Result install(Path dest, String... configLines) throws Exception {
        return xsetup(image(), null, "-b", "Install", "-a", "EllarelEULA,3rdPartyEULA", "-c", config(configLines).toString(),
                "-l", dest.toString());
    }

    /** The entry of the Linux registry (home/.Ellarel/registry) for this .xinstall folder, or null. */
    public String registryEntry(Path xinstall) throws IOException {
        Path registry = home.resolve(".Ellarel/registry/installedSW.xml");
        for (String entry : Files.exists(registry) ? Files.readString(registry).split("</uninstallRegistry>") : new String[0]) {
            if (entry.contains("<xinstallPath>" + xinstall + "</xinstallPath>")) {
                return entry;
            }
        }
        return null;
    }

    /** The .desktop files in the home that start something under dir. */
    public List<Path> shortcuts(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(home)) {
            return files.filter(f -> f.toString().endsWith(".desktop") && read(f).contains("Exec=" + dir + "/"))
                    .collect(Collectors.toList());
        }
    }

    private static void delete(File f) {
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        for (File c : children == null ? new File[0] : children) {
            delete(c);
        }
        f.delete();
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The JAVA_TOOL_OPTIONS that give the java processes started from the programs or the tests the test's home. */
    public String javaToolOptions() {
        return "-Duser.home=" + home + " -DREG_LOCATION=" + home;
    }

    public Result run(Path cwd, String stdin, List<String> cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true);
        pb.environment().remove("INSTALLER_ROOT_DIR");
        pb.environment().put("JAVA_TOOL_OPTIONS", javaToolOptions());
        pb.environment().putAll(env);
        Path input = Files.writeString(dir.resolve("stdin.txt"), stdin == null ? "" : stdin);
        Path output = dir.resolve("output.txt");
        pb.redirectInput(input.toFile()).redirectOutput(output.toFile());
        Process p = pb.start();
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly().waitFor();
        }
        return new Result(p.exitValue(), Files.readString(output));
    }
}
