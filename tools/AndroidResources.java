/*
 * Rebuilds everything under target/android from the two class-path lists, but returns at once when
 * the stamp from the last finished run still matches. Each AAR on the test class path has its jars
 * unpacked by unjar, its res XML rewritten by fixXml and copied, its assets copied, and its
 * package collected when it carries a non-empty R.txt. aapt then links the app's and the
 * libraries' resources and writes R sources; these are patched, the app's own R is compared by
 * checkIds with the hand-written one, and the rest are compiled. The stamp is written only after
 * all of that, so a run that throws leaves the old, non-matching stamp and the next run redoes the
 * work.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step (run by Maven in initialize): puts the classes of every resolved AAR on the class
 * path (target/classes, or target/test-classes for test-only AARs), links the app's and the
 * libraries' resources with aapt into one resource apk, compiles the libraries' R classes, checks
 * the app's R.java against aapt's ids, and writes Robolectric's test_config.properties.
 * Arguments: the project folder, the framework-res.apk to link against.
 */
public class AndroidResources {
    private static final String APP_PACKAGE = "eu.lorbedor.fitnessdroid";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[1]);
        Path target = base.resolve("target");
        Path work = target.resolve("android");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        // Both lists come from files that must already exist in target/android; a missing file
        // makes Files.readString throw and stops the step.
        List<String> runtime = classpath(work.resolve("classpath-runtime.txt"));
        List<String> test = classpath(work.resolve("classpath-test.txt"));

        // The stamp holds the whole test class path but only the size of the runtime one, plus a
        // path, modification time and length for every file under res and for the manifest. Adding
        // an AAR, touching a layout or editing the manifest changes it; an edit that keeps a
        // file's length and modification time does not.
        String stamp = String.join("\n", test) + "\n" + runtime.size() + "\n" + fingerprint(appRes) + fingerprint(manifest);
        Path stampFile = work.resolve("stamp");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) return;

        Path libRes = work.resolve("res");
        Path assets = work.resolve("assets");
        Path rSources = work.resolve("r");
        // These three are emptied so that files from AARs dropped since the last run do not
        // linger; classes and test-classes are not cleared.
        for (Path p : List.of(libRes, assets, rSources)) deleteTree(p);
        Files.createDirectories(assets);
        Files.createDirectories(rSources);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        List<String> resDirs = new ArrayList<>();
        TreeSet<String> packages = new TreeSet<>();
        // Only entries of the test class path are visited, and an AAR counts as runtime when the
        // runtime list holds the same string, in which case its classes go to target/classes.
        for (String file : test) {
            if (!file.endsWith(".aar")) continue;
            Path out = runtime.contains(file) ? classes : testClasses;
            // The folder is named after the AAR file and entries keep their res/ prefix, so
            // res/values/values.xml from lib.aar lands in
            // target/android/res/lib.aar/res/values/values.xml; that is why the -S folder is
            // res.resolve("res").
            Path res = libRes.resolve(Paths.get(file).getFileName().toString());
            String pkg = null;
            boolean hasR = false;
            try (ZipFile zip = new ZipFile(file)) {
                for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // Files.write replaces existing files, so when two jars hold the same class,
                    // the one unpacked later wins.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), out);
                    } else if (name.startsWith("res/")) {
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (name.endsWith(".xml")) data = fixXml(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        write(res.resolve(name), data);
                    } else if (name.startsWith("assets/")) {
                        // Assets of all AARs share one folder, so a later AAR overwrites a
                        // same-named asset.
                        write(assets.resolve(name.substring("assets/".length())), zip.getInputStream(e).readAllBytes());
                    } else if (name.equals("R.txt")) {
                        // A size of 0, or -1 when the zip does not record it, leaves hasR false,
                        // and the AAR's package is then not given to aapt.
                        hasR = e.getSize() > 0;
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // The TreeSet drops duplicate packages and keeps them sorted, so --extra-packages
            // comes out in the same order on every run.
            if (hasR && pkg != null && !pkg.equals(APP_PACKAGE)) packages.add(pkg);
            if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res").toString());
        }

        // aapt gives the first matching -S folder, left to right, precedence, so the app's res
        // wins over any library resource of the same name, and --auto-add-overlay lets resources
        // that only later folders define be added. -m makes -J write each R.java under its package
        // path, which the lookups of core's and the app's R below rely on.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes.toString(),
                "-F", work.resolve("resources.ap_").toString(), "-J", rSources.toString(),
                "-S", appRes.toString()));
        for (String dir : resDirs) { aapt.add("-S"); aapt.add(dir); }
        aapt.addAll(List.of("-A", assets.toString(), "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // core reads R.styleable.ColorStateListItem_android_lStar, an attribute that the API 29
        // framework does not know; it is given the index of the library's own lStar.
        Path coreR = rSources.resolve("androidx/core/R.java");
        // rSources is emptied and regenerated on each run, so the field is never inserted twice.
        // If aapt wrote ColorStateListItem_lStar = 7; the line ColorStateListItem_android_lStar =
        // 7; is placed right after it. A missing file or field is passed over silently.
        if (Files.exists(coreR)) {
            String text = Files.readString(coreR);
            Matcher m = Pattern.compile("public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(text);
            if (m.find()) {
                text = text.substring(0, m.end()) + "\n        public static final int ColorStateListItem_android_lStar = " + m.group(1) + ";" + text.substring(m.end());
                Files.writeString(coreR, text);
            }
        }

        // aapt's R for the app is only checked, never compiled: the filter below leaves it out, so
        // the copy in src/main/java is the one the app's classes get, and checkIds makes sure both
        // give each of its resources the same id.
        Path appR = rSources.resolve(APP_PACKAGE.replace('.', '/') + "/R.java");
        Path handWrittenR = base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java");
        checkIds(handWrittenR, appR);

        List<String> sources;
        try (Stream<Path> s = Files.walk(rSources)) {
            sources = s.filter(f -> f.toString().endsWith(".java") && !f.equals(appR)).map(Path::toString).collect(Collectors.toList());
        }
        // The libraries' R classes are compiled into target/classes with the running JDK's
        // compiler, which getSystemJavaCompiler provides only when a JDK, not a bare runtime, runs
        // this step.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javac.addAll(sources);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compiling the libraries' R classes failed");
        }

        // The manifest key points at the app's source manifest as it stands, since no merge
        // happens in this step.
        String config = "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n";
        write(testClasses.resolve("com/android/tools/test_config.properties"), config.getBytes(StandardCharsets.UTF_8));
        Files.writeString(stampFile, stamp);
    }

    /** aapt v1 reads neither `<id name=…/>` in values nor the API 31 attribute android:lStar. */
    private static String fixXml(String xml) {
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    /** Fails the build where the hand-written R.java and aapt's give a resource other ids. */
    private static void checkIds(Path handWritten, Path generated) throws IOException {
        // Only names in the hand-written file are checked; ids that only aapt's R has are allowed.
        // Values are compared as numbers, so 0x7F0B001C and 0x7f0b001c match.
        Map<String, Long> expected = ids(handWritten);
        Map<String, Long> actual = ids(generated);
        for (Map.Entry<String, Long> e : expected.entrySet()) {
            if (!e.getValue().equals(actual.get(e.getKey()))) {
                throw new IllegalStateException("R." + e.getKey() + " is 0x" + Long.toHexString(e.getValue())
                        + " in R.java but " + (actual.get(e.getKey()) == null ? "missing" : "0x" + Long.toHexString(actual.get(e.getKey()))) + " in aapt's R");
            }
        }
    }

    /**
     * Each field is keyed by the last class name seen on an earlier or the same line, so int
     * app_name = 0x7f0b001c; inside class string gives string.app_name. Only hex literals match:
     * decimal styleable indices and int[] arrays are skipped, fields before any class get an empty
     * type, and a repeated key keeps its last value.
     */
    private static Map<String, Long> ids(Path r) throws IOException {
        Map<String, Long> ids = new HashMap<>();
        String type = "";
        Pattern cls = Pattern.compile("class\\s+(\\w+)");
        Pattern field = Pattern.compile("int\\s+(\\w+)\\s*=\\s*0x([0-9a-fA-F]+)\\s*;");
        for (String line : Files.readAllLines(r)) {
            Matcher c = cls.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = field.matcher(line);
            if (f.find()) ids.put(type + "." + f.group(1), Long.parseLong(f.group(2), 16));
        }
        return ids;
    }

    /**
     * The text is split on the platform's path separator after trimming the trailing newline; an
     * empty file gives an empty list.
     */
    private static List<String> classpath(Path file) throws IOException {
        String text = Files.readString(file).trim();
        return text.isEmpty() ? List.of() : List.of(text.split(java.io.File.pathSeparator));
    }

    /**
     * Files.walk includes the path itself, so a single file gives one line and a folder gives one
     * line per entry; sorting keeps the string stable between runs. A missing path adds nothing.
     */
    private static String fingerprint(Path path) throws IOException {
        if (!Files.exists(path)) return "";
        try (Stream<Path> s = Files.walk(path)) {
            return s.sorted().map(f -> f + ":" + f.toFile().lastModified() + ":" + f.toFile().length() + "\n").collect(Collectors.joining());
        }
    }

    /**
     * The ZipInputStream reads straight from the AAR's entry stream and closes it; readAllBytes
     * reads only the current entry.
     */
    private static void unjar(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String name = e.getName();
                // Each jar has its own MANIFEST.MF, and skipping it keeps one jar's copy from
                // overwriting another's in out.
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.contains("..")) continue;
                write(out.resolve(name), jar.readAllBytes());
            }
        }
    }

    private static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /**
     * Reverse order puts children before their folder, so each folder is already empty when it is
     * deleted.
     */
    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
