import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The build's Android step (run by Maven in generate-sources, see pom.xml):
 * 1. mirrors src/main/java and stubs/ (minus the globs of build.excluded) into the directory javac and kotlinc compile;
 * 2. unpacks the AAR dependencies, copies their classes onto the class paths, rewrites their XML for aapt v1;
 * 3. compiles the android shim and the app's resources with Debian's aapt, writes R for the app packages and the libraries;
 * 4. writes the test_config.properties that points Robolectric at the manifest and the resources apk.
 * Arguments are key=value; see pom.xml.
 */
public class AndroidResources {
    static Map<String, String> arg = new HashMap<>();
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        for (String a : args) { int i = a.indexOf('='); arg.put(a.substring(0, i), a.substring(i + 1)); }
        base = Paths.get(arg.get("basedir")).toAbsolutePath();
        target = base.resolve("target");
        work = target.resolve("android");
        mirrorSources();
        Path framework = Paths.get(arg.get("framework"));
        if (!Files.exists(framework))
            fail(framework + " is missing: run `apt-get update && apt-get install -y aapt android-framework-res`");
        List<Path> mainAars = readList(arg.get("mainAars")), allAars = readList(arg.get("allAars"));
        String stamp = stamp(mainAars, allAars);
        Path stampFile = target.resolve("android-stamp.txt");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(target.resolve("classes/androidx/core/app/ActivityCompat.class"))) {
            System.out.println("[android] resources unchanged, skipped");
            return;
        }
        deleteTree(work);
        Files.createDirectories(work);
        List<Path> aarDirs = new ArrayList<>();
        Set<Path> mainSet = new HashSet<>(mainAars);
        List<Path> ordered = new ArrayList<>(mainAars);
        for (Path p : allAars) if (!mainSet.contains(p)) ordered.add(p);
        int n = 0;
        for (Path aar : ordered) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = work.resolve("aars").resolve(String.format("%03d-%s", n++, name));
            unzip(aar, dir);
            Path classesOut = target.resolve(mainSet.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
            for (Path jar : jars) copyClasses(jar, classesOut);
            aarDirs.add(dir);
        }
        writeServices();
        Map<String, String> macros = new HashMap<>();
        for (Path dir : aarDirs) collectMacros(dir.resolve("res"), macros);
        for (Path dir : aarDirs) rewriteRes(dir.resolve("res"), macros);
        Path assets = work.resolve("assets");
        Files.createDirectories(assets);
        copyMissing(base.resolve("src/main/assets"), assets);
        for (Path dir : aarDirs) copyMissing(dir.resolve("assets"), assets);

        Path shim = base.resolve("build/android-shim");
        Path shimApk = work.resolve("android-shim.apk");
        aapt(List.of("aapt", "package", "-f", "-x", "-M", shim.resolve("AndroidManifest.xml").toString(),
                "-S", shim.resolve("res").toString(), "-F", shimApk.toString()));
        Path rDir = target.resolve("generated-sources/android-r");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        if (Files.isDirectory(base.resolve("src/main/res"))) { cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString()); }
        for (Path dir : aarDirs) if (Files.isDirectory(dir.resolve("res"))) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); }
        cmd.addAll(List.of("-I", shimApk.toString(), "-I", framework.toString(), "-A", assets.toString(),
                "-J", rDir.toString(), "--output-text-symbols", work.toString(), "-F", work.resolve("resources.ap_").toString(),
                "--extra-packages", arg.get("extraPackages")));
        aapt(cmd);
        writeLibraryR(aarDirs, rDir);
        Path config = target.resolve("android-test-config/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + arg.get("package") + "\n");
        Files.writeString(stampFile, stamp);
    }

    static void fail(String msg) { System.err.println("[android] ERROR: " + msg); System.exit(1); }

    /** Links every source file that is in the build into the directory the compilers read. */
    static void mirrorSources() throws IOException {
        Path out = Paths.get(arg.get("sourceMirror"));
        deleteTree(out);
        List<PathMatcher> excluded = new ArrayList<>();
        for (String g : arg.getOrDefault("excluded", "").split("[\\s,]+"))
            if (!g.isBlank()) excluded.add(FileSystems.getDefault().getPathMatcher("glob:" + g.trim()));
        int linked = 0, left = 0;
        for (String root : new String[]{"src/main/java", "stubs"}) {
            Path r = base.resolve(root);
            if (!Files.isDirectory(r)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.walk(r)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
            for (Path f : files) {
                Path rel = r.relativize(f);
                if (!(rel.toString().endsWith(".java") || rel.toString().endsWith(".kt"))) continue;
                if (excluded.stream().anyMatch(m -> m.matches(rel))) { left++; continue; }
                Path link = out.resolve(rel);
                if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) fail(rel + " stands both in src/main/java and stubs");
                Files.createDirectories(link.getParent());
                Files.createSymbolicLink(link, f);
                linked++;
            }
        }
        System.out.println("[android] sources in the build: " + linked + ", left out by build.excluded: " + left);
    }

    static List<Path> readList(String file) throws IOException {
        String s = Files.exists(Paths.get(file)) ? Files.readString(Paths.get(file)).trim() : "";
        List<Path> l = new ArrayList<>();
        for (String p : s.split(File.pathSeparator)) if (!p.isBlank()) l.add(Paths.get(p.trim()));
        return l;
    }

    static String stamp(List<Path> mainAars, List<Path> allAars) throws IOException {
        TreeMap<String, String> keys = new TreeMap<>(arg);
        keys.remove("excluded");
        StringBuilder sb = new StringBuilder(keys.toString()).append('\n');
        sb.append(mainAars).append('\n').append(allAars).append('\n');
        for (String p : new String[]{"src/main/res", "src/main/assets", "src/main/AndroidManifest.xml", "build/android-shim", "build/AndroidResources.java"}) {
            Path r = base.resolve(p);
            if (!Files.exists(r)) continue;
            try (Stream<Path> s = Files.walk(r)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                    sb.append(base.relativize(f)).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
            }
        }
        return sb.toString();
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path p = dir.resolve(e.getName()).normalize();
                if (!p.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static Map<Path, Map<String, ByteArrayOutputStream>> serviceFiles = new LinkedHashMap<>();

    static void copyClasses(Path jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.startsWith("META-INF/services/")) {
                    serviceFiles.computeIfAbsent(out, k -> new TreeMap<>()).computeIfAbsent(name, k -> new ByteArrayOutputStream())
                            .write((new String(in.readAllBytes(), StandardCharsets.UTF_8).trim() + "\n").getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                if (name.startsWith("META-INF/") && !name.endsWith(".kotlin_module")) continue;
                Path p = out.resolve(name).normalize();
                if (!p.startsWith(out)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void writeServices() throws IOException {
        for (Map.Entry<Path, Map<String, ByteArrayOutputStream>> e : serviceFiles.entrySet())
            for (Map.Entry<String, ByteArrayOutputStream> s : e.getValue().entrySet()) {
                Path p = e.getKey().resolve(s.getKey());
                Files.createDirectories(p.getParent());
                Files.write(p, s.getValue().toByteArray());
            }
    }

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static String resolveMacro(String v, Map<String, String> macros) {
        for (int i = 0; i < 10 && v.startsWith("@macro/"); i++) v = macros.getOrDefault(v.substring(7), v);
        return v;
    }

    /** The aapt2-only constructs of the AARs' XML, rewritten into what aapt v1 reads (build.md section 7). */
    static void rewriteRes(Path res, Map<String, String> macros) throws IOException {
        Pattern macroRef = Pattern.compile("@macro/[A-Za-z0-9_.]+");
        Pattern styleableAttr = Pattern.compile("<attr\\s[^>]*name=\"android:[^\"]+\"[^>]*>");
        for (Path f : xmlFiles(res)) {
            String s = Files.readString(f), o = s;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (s.contains("@macro/")) s = macroRef.matcher(s).replaceAll(mr -> Matcher.quoteReplacement(resolveMacro(mr.group(), macros)));
            if (values) {
                s = MACRO.matcher(s).replaceAll("");
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = styleableAttr.matcher(s).replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\sformat=\"[^\"]*\"", "")));
                s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            } else {
                s = s.replace("\"@id/", "\"@+id/");
            }
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        if (!Files.isDirectory(res)) return List.of();
        try (Stream<Path> s = Files.walk(res)) { return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
    }

    static void copyMissing(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                Path t = to.resolve(from.relativize(f).toString());
                if (!Files.exists(t)) { Files.createDirectories(t.getParent()); Files.copy(f, t); }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static void aapt(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) { lines = r.lines().collect(Collectors.toList()); }
        int rc = p.waitFor();
        for (String l : lines)
            if (!l.contains("is beyond type entryCount") && !l.contains("entry count inconsistent") && !l.isBlank())
                System.out.println("[aapt] " + l);
        if (rc != 0) fail("aapt exited with " + rc);
    }

    /** R classes for the libraries' own packages, with the ids the app's R.txt gives (build.md section 9). */
    static void writeLibraryR(List<Path> aarDirs, Path rDir) throws IOException {
        Map<String, String> app = new HashMap<>();
        for (String l : Files.readAllLines(work.resolve("R.txt"))) {
            String[] t = l.split(" ", 4);
            if (t.length == 4) app.put(t[0] + " " + t[1] + " " + t[2], t[3]);
        }
        Set<String> own = new HashSet<>(Arrays.asList(arg.get("extraPackages").split(":")));
        own.add(arg.get("package"));
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path dir : aarDirs) {
            Path rtxt = dir.resolve("R.txt"), man = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(man)) continue;
            Matcher m = pkg.matcher(Files.readString(man));
            if (!m.find() || own.contains(m.group(1))) continue;
            TreeMap<String, TreeSet<String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String l : Files.readAllLines(rtxt)) {
                String[] t = l.split(" ", 4);
                if (t.length < 4) continue;
                String v = app.get(t[0] + " " + t[1] + " " + t[2]);
                if (v == null) fail("library symbol " + t[1] + "/" + t[2] + " of " + m.group(1) + " is not in the app's R.txt");
                types.computeIfAbsent(t[1], k -> new TreeSet<>()).add("public static final " + t[0] + " " + t[2] + " = " + v + ";");
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String f : t.getValue()) sb.append("    ").append(f).append('\n');
                sb.append("  }\n");
            }
            Path out = rDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n").toString());
        }
        System.out.println("[android] library R classes: " + byPackage.size());
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(p, new SimpleFileVisitor<>() {
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
            public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException { Files.delete(d); return FileVisitResult.CONTINUE; }
        });
    }
}
