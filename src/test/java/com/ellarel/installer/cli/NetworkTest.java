/*
 * Runs the jobs that reach the web services against a VendorServer, started through env before
 * each test and stopped after it. A copy of the sample image without its payload makes Install
 * download its archives. Before that it signs in, either with the key file AuthTokenGen writes or
 * with the user name and password from the config. The tests check the key file, the installed
 * files and the metrics the server recorded. They also check the exit codes and messages for a
 * refused sign-in, a corrupted archive and a stopped server.
 */
package com.ellarel.installer.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.VendorServer;

/**
 * Jobs that talk to the vendor's web services, here the stand-in server: AuthTokenGen, Install
 * from an image without payload, and DownloadOnly.
 */
public class NetworkTest {

    private static TestEnv env;
    /** A copy of the sample image without payload/. */
    private static Path webImage;
    /**
     * A fresh server for each test. A test may stop it early, and stopServer then calls stop on it
     * again.
     */
    private VendorServer server;

    @BeforeClass
    public static void setUpImage() throws Exception {
        env = new TestEnv();
        webImage = env.dir.resolve("web");
        try (Stream<Path> files = Files.walk(env.image())) {
            // Files.walk yields each directory before its contents, so copying in walk order
            // creates webImage and its subdirectories before the files in them. startsWith also
            // matches payload itself, so the directory is skipped along with everything under it.
            for (Path f : (Iterable<Path>) files.filter(f -> !f.startsWith(env.image().resolve("payload")))::iterator) {
                // Relativizing against the image and resolving the string against webImage puts
                // each path at the same place in the copy.
                Files.copy(f, webImage.resolve(env.image().relativize(f).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        server = env.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** AuthTokenGen reads from System.console(), so it runs on a pseudo terminal. */
    private Result authTokenGen(String user, String password) throws Exception {
        // script -q -e -c runs the command on a new pseudo terminal, so System.console() is not
        // null in xsetup. The typescript goes to /dev/null, and -e makes script exit with the
        // command's own code, which the tests check as r.exit.
        String cmd = webImage.resolve("xsetup") + " -b AuthTokenGen";
        return env.run(webImage, user + "\n" + password + "\n", List.of("script", "-qec", cmd, "/dev/null"));
    }

    private Path keyFile() {
        // Written by AuthTokenGen and read by later installs. Tests delete it where the
        // credentials must come from the config instead.
        return env.home.resolve(".Ellarel/wi_authentication_key");
    }

    /** Installs with the config lines, in a program group of its own (one per installation). */
    private Result install(Path image, Path dest, String... config) throws Exception {
        List<String> lines = new ArrayList<String>(List.of(config));
        // Each installation gets a program group named after the last element of its destination.
        lines.add("ProgramGroupFolder=" + dest.getFileName());
        return env.xsetup(image, null, "-b", "Install", "-a", "EllarelEULA,3rdPartyEULA", "-c",
                env.config(lines.toArray(new String[0])).toString(), "-l", dest.toString());
    }

    @Test
    public void authTokenGenAsksOnTheConsoleAndWritesTheKeyFile() throws Exception {
        Result r = authTokenGen("me@example.com", "secret");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("The authentication token was saved."));
        JSONObject key = (JSONObject) JSONValue.parse(Files.readString(keyFile()));
        assertEquals("me@example.com", key.get("username"));
        assertTrue(key.toString(), key.get("token").toString().length() > 0);
    }

    @Test
    public void installWithoutPayloadSignsInWithTheTokenDownloadsChecksInstallsAndPostsMetrics() throws Exception {
        // Install signs in with the key file written here; the check below expects the token's
        // user name in its output.
        assertEquals(0, authTokenGen("me@example.com", "secret").exit);
        Path dest = env.dir.resolve("net-dest");
        Result r = install(webImage, dest, "Edition=Ellarel Tools Standard");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("Signed in as me@example.com"));
        assertTrue(Files.exists(dest.resolve("tools/bin/tool.sh")));

        long size = 0;
        // total_size must equal the summed sizes of the three archives this Standard install
        // downloads, and total_dl_files must match that count of 3.
        for (String archive : List.of("installer", "xic", "tools_core")) {
            size += Files.size(env.images.resolve("downloads/" + archive + ".xz"));
        }
        List<String> metrics = server.getMetrics();
        // Only the last metrics post recorded by the server is checked, as the one describing the
        // finished run.
        JSONObject last = (JSONObject) JSONValue.parse(metrics.get(metrics.size() - 1));
        JSONObject metric = (JSONObject) last.get("metric");
        assertTrue(last.toString(), last.get("session_id") != null);
        assertEquals(last.toString(), "COMPLETE", metric.get("download_status"));
        assertEquals(last.toString(), "COMPLETE", metric.get("install_status"));
        assertEquals(last.toString(), 3L, metric.get("total_dl_files"));
        assertEquals(last.toString(), size, metric.get("total_size"));
        // started and completed are compared only by order: completed may not be smaller.
        assertTrue(last.toString(), (Long) metric.get("completed") >= (Long) metric.get("started"));
    }

    @Test
    public void downloadOnlyWritesAnImageThatInstallsWithoutTheNetwork() throws Exception {
        // With no key file, DownloadOnly can only sign in with the UserName and PassWord lines of
        // its config.
        Files.deleteIfExists(keyFile());
        Path dir = env.dir.resolve("download-only");
        Result r = env.xsetup(webImage, null, "-b", "DownloadOnly", "-c",
                env.config("Edition=Ellarel Tools Enterprise", "UserName=me@example.com", "PassWord=secret",
                        "DownloadDirectory=" + dir).toString());
        assertEquals(r.toString(), 0, r.exit);
        // The Enterprise download takes five archives, where the Standard install above took
        // three.
        for (String archive : List.of("installer", "xic", "tools_core", "tools_extras", "tools_analyzer")) {
            assertTrue(archive, Files.exists(dir.resolve("payload/" + archive + ".xz")));
        }
        assertTrue(Files.exists(dir.resolve("data/idata.dat")));

        // The server is stopped before installing, which proves the downloaded directory installs
        // from its own payload and data.
        server.stop();
        Path dest = env.dir.resolve("offline-dest");
        r = install(dir, dest, "Edition=Ellarel Tools Enterprise", "Modules=Core Tools:1,Extras:0,Analyzer:1");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(Files.exists(dest.resolve("analyzer/bin/analyze.sh")));
    }

    @Test
    public void aRefusedSignInGivesItsMessageAndANonZeroExit() throws Exception {
        // An empty password is refused, and AuthTokenGen must exit 1 with the server's message.
        Result r = authTokenGen("me@example.com", "");
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.out, r.out.contains("Authentication error: The e-mail address or password is not correct."));

        // Without the key file, the config's empty PassWord is the only credential, so Install
        // meets the same refusal.
        Files.deleteIfExists(keyFile());
        r = install(webImage, env.dir.resolve("refused-dest"), "Edition=Ellarel Tools Standard", "UserName=me@example.com",
                "PassWord=");
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.out, r.out.contains("Authentication error: The e-mail address or password is not correct."));
    }

    @Test
    public void aDownloadFailsOnAWrongChecksumAndWithoutTheServer() throws Exception {
        assertEquals(0, authTokenGen("me@example.com", "secret").exit);
        Path archive = env.images.resolve("downloads/tools_core.xz");
        byte[] good = Files.readAllBytes(archive);
        byte[] bad = good.clone();
        // Flipping the low bit of the middle byte keeps the archive's size but changes its
        // content, so only the checksum can catch it.
        bad[bad.length / 2] ^= 1;
        Files.write(archive, bad);
        Result r;
        try {
            r = install(webImage, env.dir.resolve("checksum-dest"), "Edition=Ellarel Tools Standard");
        } finally {
            // The good bytes are written back even if the install throws, so later tests download
            // the real archive.
            Files.write(archive, good);
        }
        assertEquals(r.toString(), 3, r.exit); // ExitCode.DownloadFailed
        assertTrue(r.out, r.out.contains("tools_core.xz is not correct."));
        List<String> metrics = server.getMetrics();
        JSONObject metric = (JSONObject) ((JSONObject) JSONValue.parse(metrics.get(metrics.size() - 1))).get("metric");
        assertEquals(metric.toString(), "ERROR", metric.get("download_status"));
        // Only tools_core was changed, so exactly one failed file is recorded.
        assertEquals(metric.toString(), 1L, metric.get("total_failed_files"));

        server.stop();
        // With the server gone, the same install must fail on the connection with its own code and
        // message, not with the 3 of a bad archive.
        r = install(webImage, env.dir.resolve("offline-dest2"), "Edition=Ellarel Tools Standard");
        assertEquals(r.toString(), 2, r.exit); // ExitCode.InternetConnectionFailed
        assertTrue(r.out, r.out.contains("No internet connection. Check your network and proxy settings."));
    }
}
