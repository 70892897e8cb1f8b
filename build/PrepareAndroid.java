/*
 * Unpacks library archives for a build that compiles the app against plain jars, and links
 * resources with aapt. Main archives are unpacked first, then test archives: jars go into the
 * matching class folder, and only main archives contribute resource folders and R.txt symbol
 * files. The resource folders are rewritten by fixRes and passed to aapt together with the app's
 * manifest, resources and assets, which writes the linked archive and one R.java per library
 * package. completeR then adds to each of those classes the fields from the library's R.txt that
 * aapt left out, and the in-process compiler builds them into the main classes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step run by Maven in generate-sources (JDK only): unpacks the AARs that
 * maven-dependency-plugin copied into target/aars/{main,test} (their classes.jar and libs/*.jar go
 * to target/classes or target/test-classes), links the app's and the libraries' resources with
 * Debian's aapt into target/resources.ap_, and compiles the library R classes into target/classes.
 * The app's own R.java is the committed one; aapt pins its ids through res/values/public.xml.
 */
public class PrepareAndroid {
    /**
     * Passed to aapt with -I, so android: references in the app and library resources resolve
     * against this package.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches a folder whose name ends in an API-level qualifier and captures the level, e.g.
     * "values-v31" gives 31, which fixRes compares with 29.
     */
    static final Pattern NEWER_QUALIFIER = Pattern.compile(".*-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        // The only argument is the project root; without it this throws
        // ArrayIndexOutOfBoundsException.
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        List<Path> resDirs = new ArrayList<>();
        // Library package to its R.txt, in insertion order, which fixes the --extra-packages order
        // and the compile order; a second archive with the same package replaces the path but
        // keeps the first position.
        Map<String, Path> rTxt = new LinkedHashMap<>();
        List<String> mainNames = new ArrayList<>();
        // Main must come first, so that mainNames is complete before test archives are checked
        // against it.
        for (String scope : List.of("main", "test")) {
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            Path aars = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(aars)) continue;
            for (Path aar : list(aars)) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                // An archive already unpacked for main is skipped in the test scope, so its jars
                // go only to target/classes.
                if (scope.equals("test") && mainNames.contains(name)) continue;
                if (scope.equals("main")) mainNames.add(name);
                // Both scopes unpack into target/aar/<name>, keyed by the file name without .aar.
                Path dir = target.resolve("aar").resolve(name);
                unzip(Files.newInputStream(aar), dir);
                // classes.jar and then each libs jar are extracted into the same folder, so a
                // later jar's entry replaces an earlier entry with the same path.
                for (Path jar : jarsOf(dir)) unzip(Files.newInputStream(jar), classes);
                // Test archives give classes only; resources and R symbols come from main archives
                // alone.
                if (!scope.equals("main")) continue;
                Path res = dir.resolve("res");
                // An absent or empty res folder adds no -S; aapt links the patched copy, not the
                // unpacked original.
                if (Files.isDirectory(res) && !list(res).isEmpty()) resDirs.add(fixRes(res, target.resolve("aar-res").resolve(name)));
                Path r = dir.resolve("R.txt");
                // An empty R.txt declares no symbols, so that library gets neither an extra
                // package nor an R class.
                if (Files.exists(r) && Files.size(r) > 0) {
                    // The package attribute names the R class to generate; packageOf throws when
                    // it is absent.
                    String pkg = packageOf(Files.readString(dir.resolve("AndroidManifest.xml")));
                    rTxt.put(pkg, r);
                }
            }
        }

        Path gen = target.resolve("generated-r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Library folders follow the app's res, one -S each, in the sorted order of their
        // archives.
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        // --extra-packages makes aapt also write an R.java under gen for each library package,
        // with ids from the one linked table.
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(), "-I", FRAMEWORK,
                "--min-sdk-version", "26", "--target-sdk-version", "34", "-J", gen.toString(),
                "--output-text-symbols", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", rTxt.keySet())));
        // aapt's output goes to this process's console; a nonzero exit stops the build before any
        // R source is edited.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's R is the committed one.
        Files.deleteIfExists(gen.resolve("pl/weltetor/parlo/R.java"));
        // Each library R.java is completed from its own R.txt before it is queued for compilation.
        List<String> sources = new ArrayList<>();
        for (Map.Entry<String, Path> e : rTxt.entrySet()) {
            Path java = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            completeR(java, Files.readAllLines(e.getValue()));
            sources.add(java.toString());
        }
        // Null streams make the compiler report to the standard streams; classes go to
        // target/classes next to the unpacked library classes.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        javac.addAll(sources);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of the R classes failed");
    }

    /**
     * Direct children sorted by path, so archives, jars and resource files are handled in a stable
     * order; closing the stream releases the directory handle.
     */
    static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().toList(); }
    }

    /**
     * classes.jar first, then libs jars in sorted order; because extraction overwrites, a libs
     * entry wins over a classes.jar entry with the same path.
     */
    static List<Path> jarsOf(Path aarDir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) for (Path p : list(libs)) if (p.toString().endsWith(".jar")) jars.add(p);
        return jars;
    }

    /**
     * Closing the ZipInputStream also closes the stream the caller opened. An entry whose
     * normalized path leaves dest, such as ../x, is skipped. Parent folders are created for every
     * file, because entries need not list their folders first.
     */
    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Takes the first package="..." anywhere in the manifest text, found by regex rather than by
     * XML parsing.
     */
    static String packageOf(String manifest) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) throw new IllegalStateException("no package in an AAR manifest");
        return m.group(1);
    }

    /**
     * A copy of an AAR's res/ that aapt v1 and the API 29 framework accept: aapt2's short id
     * items are spelled out, android:lStar (unknown to API 29) is dropped, and so are the folders
     * for API levels above 29.
     */
    static Path fixRes(Path res, Path out) throws IOException {
        // A folder ending in -v30 or higher is dropped whole; -v29 and below, and folders with no
        // level, are copied.
        for (Path folder : list(res)) {
            Matcher v = NEWER_QUALIFIER.matcher(folder.getFileName().toString());
            if (v.matches() && Integer.parseInt(v.group(1)) > 29) continue;
            Path to = out.resolve(folder.getFileName().toString());
            Files.createDirectories(to);
            for (Path file : list(folder)) {
                Path copy = to.resolve(file.getFileName().toString());
                // Images and other non-XML files are copied byte for byte; only XML goes through
                // the text rewrites.
                if (!file.toString().endsWith(".xml")) {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                // In order: <id name="x"/> becomes <item type="id" name="x"/>; the lStar attr
                // declaration, any style item that sets it and any android:lStar="..." attribute
                // with its leading whitespace are removed. The patterns expect double quotes, and
                // the item pattern expects text without nested tags.
                String xml = Files.readString(file, StandardCharsets.UTF_8)
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                        .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                        .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                Files.writeString(copy, xml, StandardCharsets.UTF_8);
            }
        }
        return out;
    }

    /**
     * Library bytecode may read R fields that the linked table lacks (such as those for
     * android:lStar): each one in the library's R.txt that the generated class misses is added
     * with the library's own value.
     */
    static void completeR(Path java, List<String> rTxt) throws IOException {
        // The class is edited as text with string operations; it is not parsed as Java.
        String src = Files.readString(java);
        Map<String, StringBuilder> missing = new LinkedHashMap<>();
        for (String line : rTxt) {
            // An R.txt line has value type, resource type, name and value, e.g. "int string hello
            // 0x1"; the limit of 4 keeps spaces inside an array value. Shorter lines are ignored.
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            // An int[] value type marks a styleable array; every other type is written as int.
            String decl = "public static " + (p[0].equals("int[]") ? "int[] " : "int ") + p[2] + "=";
            // A field counts as present when its name, then =, follows whitespace inside that
            // type's nested class, so the same name in another nested class does not count; with
            // no such class every field is missing.
            if (Pattern.compile("\\s" + Pattern.quote(p[2]) + "\\s*=").matcher(classBody(src, p[1])).find()) continue;
            // Missing fields are grouped by nested class in first-seen order, one line each, with
            // the R.txt value as the initializer.
            missing.computeIfAbsent(p[1], k -> new StringBuilder()).append("        ")
                    .append(decl).append(p[3]).append(";\n");
        }
        for (Map.Entry<String, StringBuilder> e : missing.entrySet()) {
            String head = "public static final class " + e.getKey() + " {\n";
            // An existing nested class gets the fields right after its opening line; otherwise a
            // new class is inserted before the file's last closing brace.
            int at = src.indexOf(head);
            if (at >= 0) {
                src = src.substring(0, at + head.length()) + e.getValue() + src.substring(at + head.length());
            } else {
                int end = src.lastIndexOf('}');
                src = src.substring(0, end) + "    " + head + e.getValue() + "    }\n" + src.substring(end);
            }
        }
        Files.writeString(java, src);
    }

    /**
     * Returns the text from the nested class header up to the next nested class header or the end
     * of the file; the header must match with exactly one space before the brace.
     */
    static String classBody(String src, String type) {
        int at = src.indexOf("public static final class " + type + " {");
        if (at < 0) return "";
        int end = src.indexOf("public static final class ", at + 1);
        return src.substring(at, end < 0 ? src.length() : end);
    }
}
