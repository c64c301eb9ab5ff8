package stubs.image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the vendor's image builder: builds the sample product image from the readable
 * sources in stubs/image. Usage: ImageBuilder out-dir [repo-dir]. It writes
 * <ul>
 * <li>out/install: the product image (xsetup and lib/, data/idata.dat, data/arc.dat, the texts
 * and licences in data/, payload/&lt;archive&gt;.xz);</li>
 * <li>out/update: the update image (xsetup and lib/, data/udata.dat, payload/);</li>
 * <li>out/downloads: the files the vendor service stand-in serves (the payload archives and the
 * update image as one archive), out/notifications.xml and out/installClientInfo.dat.</li>
 * </ul>
 * Archives are zip files (read by the SwigExtractor stand-in) named &lt;refKey&gt;.xz; the
 * installer and XIC archives carry their start scripts with the built jars and the native
 * library stand-in from the build's lib folder (target/lib).
 */
public class ImageBuilder {

    private final Path repo;
    private final Path out;
    private final Path stage;

    public ImageBuilder(Path repo, Path out) {
        this.repo = repo;
        this.out = out;
        this.stage = out.resolve("stage");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ImageBuilder out-dir [repo-dir]");
            System.exit(1);
        }
        Path repo = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        new ImageBuilder(repo, Path.of(args[0]).toAbsolutePath().normalize()).build();
    }

    public void build() throws Exception {
        Path src = repo.resolve("stubs/image");
        Path scripts = repo.resolve("src/main/scripts");
        Path lib = stageLib();

        // the product image
        Path install = out.resolve("install");
        Path idata = stage.resolve("idata");
        copyTree(src.resolve("idata"), idata);
        copyTree(src.resolve("data"), install.resolve("data"));
        addStart(install, scripts.resolve("xsetup"), lib);
        Path installer = stage.resolve("installer");
        addStart(installer, scripts.resolve("xsetup"), lib);
        Path xic = stage.resolve("xic");
        addStart(xic, scripts.resolve("xic"), lib);
        JSONObject arcDat = new JSONObject();
        for (Path content : List.of(installer, xic, src.resolve("payload/tools_core"), src.resolve("payload/tools_extras"),
                src.resolve("payload/tools_analyzer"))) {
            String refKey = content.getFileName().toString();
            Path archive = zip(content, install.resolve("payload/" + refKey + ".xz"));
            describe(idata.resolve("archives/" + refKey + ".arc"), content, archive);
            arcDat.put(refKey, filesInfo(content));
        }
        Path arcJson = stage.resolve("arc.json");
        Files.writeString(arcJson, arcDat.toJSONString());
        zipFile(arcJson, install.resolve("data/arc.dat"));
        zip(idata, install.resolve("data/idata.dat"));

        // the update image
        Path update = out.resolve("update");
        Path udata = stage.resolve("udata");
        copyTree(src.resolve("udata"), udata);
        copyTree(src.resolve("udata-data"), update.resolve("data"));
        addStart(update, scripts.resolve("xsetup"), lib);
        for (String refKey : List.of("tools_core_update", "tools_extras_update")) {
            Path content = src.resolve("payload/" + refKey);
            describe(udata.resolve("archives/" + refKey + ".arc"), content, zip(content, update.resolve("payload/" + refKey + ".xz")));
        }
        zip(udata, update.resolve("data/udata.dat"));

        // what the vendor service stand-in serves
        Path downloads = out.resolve("downloads");
        copyTree(install.resolve("payload"), downloads);
        Path updateArchive = zip(update, downloads.resolve("EllarelTools_2026.1.1.xz"));
        Path notifications = out.resolve("notifications.xml");
        Files.copy(src.resolve("notifications.xml"), notifications, StandardCopyOption.REPLACE_EXISTING);
        describe(notifications, update, updateArchive);
        Files.copy(src.resolve("installClientInfo.dat"), out.resolve("installClientInfo.dat"), StandardCopyOption.REPLACE_EXISTING);

        deleteTree(stage);
    }

    /** lib/: the built classes as one jar, the libraries and the native stand-in of target/lib. */
    private Path stageLib() throws Exception {
        Path lib = stage.resolve("lib");
        Files.createDirectories(lib);
        Path classes = Path.of(ImageBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isDirectory(classes)) {
            new ZipFile(lib.resolve("installer-suite.jar").toFile()).addFolder(classes.toFile(), contentsOnly());
        } else {
            Files.copy(classes, lib.resolve("installer-suite.jar"));
        }
        try (Stream<Path> libs = Files.list(classes.resolveSibling("lib"))) {
            for (Path p : libs.collect(Collectors.toList())) {
                Files.copy(p, lib.resolve(p.getFileName()));
            }
        }
        return lib;
    }

    private static void addStart(Path dir, Path script, Path lib) throws IOException {
        Files.createDirectories(dir);
        Files.copy(script, dir.resolve(script.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
        copyTree(lib, dir.resolve("lib"));
    }

    /** Fills the size, file count and checksum placeholders of a descriptor for an archive. */
    private static void describe(Path descriptor, Path content, Path archive) throws Exception {
        List<Path> files = files(content);
        long uncompressed = 0;
        for (Path f : files) {
            uncompressed += Files.size(f);
        }
        String text = Files.readString(descriptor)
                .replace("@SIZE@", Long.toString(Files.size(archive)))
                .replace("@UNCOMPRESSED_SIZE@", Long.toString(uncompressed))
                .replace("@NUMBER_OF_FILES@", Integer.toString(files.size()))
                .replace("@MD5@", md5(archive));
        Files.writeString(descriptor, text);
    }

    /** The arc.dat entry of one archive: path, size and checksum of each file. */
    @SuppressWarnings("unchecked")
    private static JSONObject filesInfo(Path content) throws Exception {
        JSONArray list = new JSONArray();
        for (Path f : files(content)) {
            JSONObject file = new JSONObject();
            file.put("path", content.relativize(f).toString());
            file.put("size", Files.size(f));
            file.put("checksum", md5(f));
            list.add(file);
        }
        JSONObject info = new JSONObject();
        info.put("files", list);
        return info;
    }

    private static Path zip(Path dir, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.deleteIfExists(target);
        new ZipFile(target.toFile()).addFolder(dir.toFile(), contentsOnly());
        return target;
    }

    private static void zipFile(Path file, Path target) throws IOException {
        Files.deleteIfExists(target);
        new ZipFile(target.toFile()).addFile(file.toFile());
    }

    private static ZipParameters contentsOnly() {
        ZipParameters parameters = new ZipParameters();
        parameters.setIncludeRootFolder(false);
        return parameters;
    }

    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        for (Path f : files(from)) {
            Path t = to.resolve(from.relativize(f).toString());
            Files.createDirectories(t.getParent());
            Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        List<Path> all;
        try (Stream<Path> s = Files.walk(dir)) {
            all = s.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList());
        }
        for (Path p : all) {
            Files.delete(p);
        }
    }

    private static String md5(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0;) {
                digest.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
