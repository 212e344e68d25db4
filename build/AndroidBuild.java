import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build, run by exec-maven-plugin in generate-sources (JDK only):
 * 1. copies src/main/java without the files of the pom's exclusion list to target/filtered-sources,
 *    the source root that kotlinc and javac read;
 * 2. unpacks the AARs Maven resolved: their classes go to target/classes (test-only AARs to
 *    target/test-classes), their resources are rewritten into the form Debian's aapt (v1) reads;
 * 3. runs aapt: R for the app and each library package, and the linked resource APK;
 * 4. writes the three keys Robolectric reads from com/android/tools/test_config.properties.
 *
 * Arguments: basedir, target directory, framework-res.apk, exclusion list (paths relative to src/main/java).
 */
public class AndroidBuild {
    static final String R_PACKAGE = "com.torvetia.odm.metersdkapplication";
    /** Other packages the code imports an R from. */
    static final String[] EXTRA_R_PACKAGES = {"com.torvetia.odm"};

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        String frameworkRes = args[2];
        Set<String> excluded = new LinkedHashSet<>();
        for (int i = 3; i < args.length; i++) {
            for (String s : args[i].trim().split("\\s+")) {
                if (!s.isEmpty()) excluded.add(s);
            }
        }
        filterSources(base.resolve("src/main/java"), target.resolve("filtered-sources"), excluded);

        List<Path> runtimeAars = readPaths(target.resolve("aars-runtime.txt"));
        List<Path> testAars = readPaths(target.resolve("aars-test.txt"));
        testAars.removeAll(runtimeAars);
        List<String> resArgs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>(Arrays.asList(EXTRA_R_PACKAGES));
        for (Path aar : runtimeAars) {
            Path dir = unpack(aar, target.resolve("aars"), target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                resArgs.add("-S");
                resArgs.add(res.toString());
                packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        for (Path aar : testAars) {
            unpack(aar, target.resolve("aars"), target.resolve("test-classes"));
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        cmd.addAll(resArgs);
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString(), "--custom-package", R_PACKAGE,
                "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + R_PACKAGE + "\n");
    }

    static void filterSources(Path src, Path out, Set<String> excluded) throws IOException {
        Set<String> missing = new HashSet<>(excluded);
        Set<Path> kept = new HashSet<>();
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = src.relativize(f).toString().replace('\\', '/');
                if (missing.remove(rel)) continue;
                Path dest = out.resolve(rel);
                kept.add(dest);
                if (Files.exists(dest) && Files.getLastModifiedTime(dest).equals(Files.getLastModifiedTime(f))
                        && Files.size(dest) == Files.size(f)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("excluded files that don't exist: " + missing);
        }
        if (Files.isDirectory(out)) {
            try (Stream<Path> files = Files.walk(out)) {
                for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    if (!kept.contains(f)) Files.delete(f);
                }
            }
        }
    }

    static List<Path> readPaths(Path file) throws IOException {
        List<Path> paths = new ArrayList<>();
        if (!Files.exists(file)) return paths;
        for (String s : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
            if (!s.isBlank()) paths.add(Path.of(s.trim()));
        }
        return paths;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.anyMatch(Files::isRegularFile);
        }
    }

    /** Unzips an AAR once; puts the classes of classes.jar and libs/*.jar into classesDir. */
    static Path unpack(Path aar, Path aarsDir, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = aarsDir.resolve(name);
        Path done = dir.resolve(".unpacked");
        if (!Files.exists(done)) {
            unzip(Files.newInputStream(aar), dir);
            rewriteResources(dir.resolve("res"));
            Files.writeString(done, aar.toString());
        }
        List<Path> jars = new ArrayList<>();
        jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> l = Files.list(libs)) {
                l.filter(j -> j.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) extractClasses(jar, classesDir);
        }
        return dir;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path dest = dir.resolve(e.getName()).normalize();
                if (!dest.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    Files.copy(zip, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void extractClasses(Path jar, Path classesDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                boolean keep = n.endsWith(".class") ? !n.equals("module-info.class")
                        : n.startsWith("META-INF/") ? n.endsWith(".kotlin_module") : true;
                if (!keep) continue;
                Path dest = classesDir.resolve(n).normalize();
                if (!dest.startsWith(classesDir) || Files.exists(dest)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(zip, dest);
            }
        }
    }

    static final Pattern ID_ELEMENT = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    static final Pattern ANDROID_ATTR_FORMAT =
            Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")");

    /** Rewrites the three forms aapt v1 rejects (see shared BUILD-NOTES, pitfall 5). */
    static void rewriteResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String dirName = f.getParent().getFileName().toString();
                String s = Files.readString(f, StandardCharsets.UTF_8);
                String t = s;
                if (dirName.startsWith("values")) {
                    t = ID_ELEMENT.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    t = ANDROID_ATTR_FORMAT.matcher(t).replaceAll("<attr $1");
                } else if (dirName.startsWith("layout")) {
                    t = t.replace("\"@id/", "\"@+id/");
                }
                if (!t.equals(s)) Files.writeString(f, t, StandardCharsets.UTF_8);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }
}
