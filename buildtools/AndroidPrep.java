// Build step that Maven can't do alone, run by exec-maven-plugin with the build's own JDK:
//   main: unpacks each AAR's classes into target/classes, links the app's and the AARs' resources
//         with aapt (ids pinned to the committed R.java files), checks the pins held, and writes
//         the library R classes from each AAR's R.txt with the linked ids.
//   test: unpacks the test AARs' classes into target/test-classes and writes Robolectric's
//         test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Paths and the framework package are fixed here; args[0] selects the mode ("test", or anything
 * else for the main step), then come the project base directory, the work directory and the
 * classes folder to unpack into.
 */
public class AndroidPrep {
    /**
     * Passed to aapt with -I for linking and also dumped by frameworkAttrs, so the android:
     * attributes kept in AAR values files are exactly those this framework-res defines.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String PACKAGE = "ae.mimeren.ivi";
    /**
     * Paths under src/main/java; every id in these files is pinned for the link, and their
     * packages are skipped when library R classes are generated.
     */
    static final List<String> COMMITTED_R = List.of("ae/mimeren/ivi/R.java", "androidx/customview/R.java");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[1]), work = Path.of(args[2]), out = Path.of(args[3]);
        if (args[0].equals("test")) {
            for (Path aar : list(work.resolve("test-aars"))) unpackClasses(aar, out);
            // The resource APK named below is the one the main step writes with aapt -F, so the
            // main step must have run in the same work directory before tests read this file.
            Path cfg = out.resolve("com/android/tools/test_config.properties");
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + PACKAGE + "\n");
            return;
        }
        // Read before any AAR is unpacked, since fixValues filters each values file against this
        // set as it is extracted.
        Set<String> frameworkAttrs = frameworkAttrs();
        Path aarRes = work.resolve("aar-res");
        // Both trees are rebuilt on each run, so resources or R classes of an AAR taken out of the
        // aars folder do not linger.
        deleteTree(aarRes);
        deleteTree(work.resolve("r-src"));
        // package -> R.txt of each AAR that has resources
        Map<String, Path> libraryRTxt = new TreeMap<>();
        List<Path> resDirs = new ArrayList<>();
        // list returns the AARs sorted by path, so the unpack order, and which class file wins
        // when two AARs hold the same path, stays the same between runs.
        for (Path aar : list(work.resolve("aars"))) {
            unpackClasses(aar, out);
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    // Only resources, the symbol list and the manifest are copied here; classes
                    // were unpacked into the output folder just above.
                    if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path target = dir.resolve(n);
                        Files.createDirectories(target.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        // Only XML under res/values* folders, for example
                        // res/values-v21/values-v21.xml, is rewritten; every other resource is
                        // copied byte for byte.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            bytes = fixValues(new String(bytes, "UTF-8"), frameworkAttrs).getBytes("UTF-8");
                        }
                        Files.write(target, bytes);
                    }
                }
            }
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            // An AAR with a missing or empty R.txt gets no library R class, nor does one whose
            // manifest has no package attribute; in the TreeMap a later AAR of the same package
            // replaces the earlier one.
            if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) libraryRTxt.put(m.group(1), dir.resolve("R.txt"));
            }
        }

        // Pin every id of the committed R files, so aapt gives each resource the value the code holds.
        List<String[]> pins = new ArrayList<>();
        for (String r : COMMITTED_R) pins.addAll(committedIds(base.resolve("src/main/java").resolve(r)));
        // Maps an R field name back to its resource name, e.g. field Theme_Dolphin_Dark to style
        // Theme.Dolphin.Dark, because R.java turns dots into underscores but public.xml needs the
        // real name.
        Map<String, String> styleNames = new HashMap<>();
        // The app's res comes first, then each AAR's res in unpack order; only files in values*
        // folders are scanned for style names.
        List<Path> allRes = new ArrayList<>(List.of(base.resolve("src/main/res")));
        allRes.addAll(resDirs);
        for (Path res : allRes) {
            for (Path values : list(res)) {
                if (!values.getFileName().toString().startsWith("values")) continue;
                for (Path xml : list(values)) {
                    Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(xml));
                    while (m.find()) styleNames.put(m.group(1).replace('.', '_'), m.group(1));
                }
            }
        }
        StringBuilder pub = new StringBuilder("<resources>\n");
        StringBuilder ids = new StringBuilder("<resources>\n");
        Set<String> seen = new HashSet<>();
        // Pins are written in ascending id order; with the duplicate check below, a name listed in
        // both committed files keeps its lowest id, and if the two files disagree the other id
        // fails the check after linking.
        pins.sort(Comparator.comparing(p -> Long.parseLong(p[2])));
        for (String[] p : pins) {
            // A style pin whose field matches no <style> in any scanned values file keeps the
            // field name as it is.
            String resName = p[0].equals("style") ? styleNames.getOrDefault(p[1], p[1]) : p[1];
            if (!seen.add(p[0] + "/" + resName)) continue;
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", p[0], resName, Long.parseLong(p[2])));
            // Pinned ids also get a declaration in ids.xml, so a public id that no resource file
            // declares still has a definition.
            if (p[0].equals("id")) ids.append("  <item type=\"id\" name=\"").append(resName).append("\"/>\n");
        }
        Path pinValues = work.resolve("pins/res/values");
        Files.createDirectories(pinValues);
        Files.writeString(pinValues.resolve("public.xml"), pub + "</resources>\n");
        Files.writeString(pinValues.resolve("ids.xml"), ids + "</resources>\n");

        // --non-constant-id makes the generated ids non-final, -F writes the resource APK that the
        // test config points at, and --output-text-symbols writes the R.txt read below;
        // --auto-add-overlay lets later -S folders add resources the earlier ones lack instead of
        // only overriding them.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
            "-F", work.resolve("resources.ap_").toString(), "-J", work.resolve("aapt-gen").toString(),
            "--output-text-symbols", work.toString(),
            "-S", work.resolve("pins/res").toString(), "-S", base.resolve("src/main/res").toString()));
        // AAR res folders follow in the same sorted order in which they were unpacked.
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        Files.createDirectories(work.resolve("aapt-gen"));
        // A committed id whose resource no AAR of these versions holds gets a plain definition.
        StringBuilder missing = new StringBuilder();
        // Each round rewrites missing.xml with every placeholder gathered so far and links again,
        // with round 0 using an empty file; after the failed run of round 4 the loop throws
        // instead of adding more.
        for (int round = 0; ; round++) {
            Files.writeString(pinValues.resolve("missing.xml"), "<resources>\n" + missing + "</resources>\n");
            Process aapt = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The merged output is read in full before waitFor, so aapt cannot stall on a full
            // pipe, and it is kept for the error message.
            String log = new String(aapt.getInputStream().readAllBytes());
            if (aapt.waitFor() == 0) break;
            Matcher m = Pattern.compile("Public symbol (\\w+)/(\\S+) declared here is not defined").matcher(log);
            // A failure whose log names no undefined public symbol throws at once, since no
            // placeholder would be added for it.
            if (round > 3 || !m.find()) throw new IllegalStateException("aapt failed:\n" + log);
            // do/while because find above already matched the first symbol; each match adds one
            // definition, e.g. color/foo gives a transparent color item.
            do missing.append(placeholder(m.group(1), m.group(2))); while (m.find());
        }

        Map<String, Long> linked = new HashMap<>();
        // Lines look like "int string app_name 0x7f0e001b"; splitting into at most four fields
        // keeps the value whole, int[] lines and styleable indices are left out, and linked maps
        // keys such as string/app_name to the decoded id.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f[0].equals("int") && !f[1].equals("styleable")) linked.put(f[1] + "/" + f[2], Long.decode(f[3]));
        }
        // Every pin, duplicates included, must come back with exactly its committed id; a pin that
        // the linked R.txt does not hold is reported as null.
        for (String[] p : pins) {
            Long got = linked.get(p[0] + "/" + p[1]);
            if (got == null || got != Long.parseLong(p[2])) {
                throw new IllegalStateException("resource id moved: " + p[0] + "/" + p[1] + " is " + got + ", R.java has " + p[2]);
            }
        }
        // For example ae/mimeren/ivi/R.java becomes ae.mimeren.ivi; these packages already have
        // their R class in source, so none is generated for them.
        Set<String> committedPackages = COMMITTED_R.stream()
            .map(r -> r.replaceAll("/R\\.java$", "").replace('/', '.')).collect(Collectors.toSet());
        for (Map.Entry<String, Path> lib : libraryRTxt.entrySet()) {
            if (committedPackages.contains(lib.getKey())) continue;
            // Generated sources go to r-src, which was emptied at the start of this run.
            writeLibraryR(lib.getKey(), lib.getValue(), linked, work.resolve("r-src"));
        }
    }

    static String placeholder(String type, String name) {
        switch (type) {
            case "color": case "drawable": return "  <" + type + " name=\"" + name + "\">#00000000</" + type + ">\n";
            case "dimen": return "  <dimen name=\"" + name + "\">0dp</dimen>\n";
            case "integer": return "  <integer name=\"" + name + "\">0</integer>\n";
            case "style": return "  <style name=\"" + name + "\"/>\n";
            case "attr": return "  <attr name=\"" + name + "\" format=\"reference\"/>\n";
            default: return "  <item type=\"" + type + "\" name=\"" + name + "\">@null</item>\n";
        }
    }

    /** Each (type, name, id) of a committed R.java; styleable arrays are left to aapt. */
    static List<String[]> committedIds(Path rJava) throws IOException {
        List<String[]> result = new ArrayList<>();
        Pattern cls = Pattern.compile("static final class (\\w+)");
        // Fields count only when written as "public static int name = decimal;" on one line; the
        // type is that of the last "static final class" line seen, and lines before the first such
        // line count for nothing.
        Pattern field = Pattern.compile("public static int (\\w+) = (\\d+);");
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = field.matcher(line);
            if (f.find() && type != null && !type.equals("styleable")) result.add(new String[] {type, f.group(1), f.group(2)});
        }
        return result;
    }

    /** aapt v1 rejects `<id name="x"/>` and framework attributes newer than its framework-res. */
    static String fixValues(String xml, Set<String> frameworkAttrs) {
        // For example <id name="icon"/> becomes <item type="id" name="icon"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Self-closing android: attribute references are kept through $0 when framework-res
        // defines the name and are otherwise replaced by nothing, e.g. <attr name="android:foo"/>
        // disappears if foo is not in frameworkAttrs.
        Matcher m = Pattern.compile("<attr name=\"android:(\\w+)\"\\s*/>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? "$0" : "");
        m.appendTail(sb);
        return sb.toString();
    }

    static Set<String> frameworkAttrs() throws Exception {
        // Keeps the name from each dump line of the form "spec resource 0x... android:attr/name";
        // the output is read in full before waitFor.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
        while (m.find()) attrs.add(m.group(1));
        p.waitFor();
        return attrs;
    }

    /** A library's R class: its own R.txt names, with the ids the app's link gave them. */
    static void writeLibraryR(String pkg, Path rTxt, Map<String, Long> linked, Path srcRoot) throws IOException {
        // Type name to its field lines; the TreeMap keeps the nested classes in alphabetical
        // order.
        Map<String, StringBuilder> types = new TreeMap<>();
        Map<String, long[]> libArrays = new HashMap<>();
        Map<String, List<String>> children = new HashMap<>();
        List<String> lines = Files.readAllLines(rTxt);
        // First pass: each int[] line gives an array's ids as the library built it, e.g. "int[]
        // styleable Foo { 0x7f010001, 0x01010002 }" gives {0x7f010001, 0x01010002}, and "{ }"
        // gives an empty array.
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            if (f[0].equals("int[]")) {
                String body = f[3].replaceAll("[{}\\s]", "");
                libArrays.put(f[2], body.isEmpty() ? new long[0]
                    : Arrays.stream(body.split(",")).mapToLong(Long::decode).toArray());
                children.put(f[2], new ArrayList<>());
            }
        }
        // Second pass: plain ints get the id the app's link gave them, or 0 when the link has no
        // such name, while styleable ints are grouped under their array.
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            if (f.length < 4 || !f[0].equals("int")) continue;
            if (f[1].equals("styleable")) {
                // An index belongs to the longest array name it starts with (FontFamily vs FontFamilyFont).
                children.keySet().stream().filter(a -> f[2].startsWith(a + "_"))
                    .max(Comparator.comparingInt(String::length))
                    .ifPresent(array -> children.get(array).add(f[2] + " " + f[3]));
                continue;
            }
            types.computeIfAbsent(f[1], t -> new StringBuilder()).append(String.format(
                "    public static int %s = 0x%08x;\n", f[2], linked.getOrDefault(f[1] + "/" + f[2], 0L)));
        }
        StringBuilder styleable = new StringBuilder();
        // Arrays are written sorted by name; the ids are sorted and each index constant is
        // renumbered to its new place, e.g. Foo_bar (index 0, linked 0x7f040010) and
        // Foo_android_text (index 1, library 0x01010002) give Foo = {0x01010002, 0x7f040010},
        // Foo_android_text = 0 and Foo_bar = 1.
        for (Map.Entry<String, List<String>> array : new TreeMap<>(children).entrySet()) {
            long[] libIds = libArrays.get(array.getKey());
            List<long[]> attrs = new ArrayList<>(); // {id, child index in list}
            List<String> names = new ArrayList<>();
            for (String child : array.getValue()) {
                String[] nv = child.split(" ");
                String attr = nv[0].substring(array.getKey().length() + 1);
                int index = Integer.parseInt(nv[1]);
                // android_ attributes keep the library's own id at the index R.txt gave, since
                // framework ids come from framework-res and not from the app's link; every other
                // attribute takes the linked attr id, or 0 if absent.
                long id = attr.startsWith("android_") ? libIds[index] : linked.getOrDefault("attr/" + attr, 0L);
                // The second element records the child's place in names, so its name can still be
                // found after the sort.
                attrs.add(new long[] {id, names.size()});
                names.add(nv[0]);
            }
            attrs.sort(Comparator.comparingLong(a -> a[0]));
            styleable.append("    public static int[] ").append(array.getKey()).append(" = {")
                .append(attrs.stream().map(a -> String.format("0x%08x", a[0])).collect(Collectors.joining(", "))).append("};\n");
            for (int i = 0; i < attrs.size(); i++) {
                styleable.append("    public static int ").append(names.get((int) attrs.get(i)[1])).append(" = ").append(i).append(";\n");
            }
        }
        // styleable is added only when at least one array exists, and the TreeMap still puts it in
        // its alphabetical place.
        if (styleable.length() > 0) types.put("styleable", styleable);
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        // For example package androidx.core is written to r-src/androidx/core/R.java.
        Path file = srcRoot.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src + "}\n");
    }

    /** classes.jar and libs/*.jar of an AAR into a classes folder. */
    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            // Jar manifests and module-info.class are skipped because they would
                            // collide at the same path in the output; any other file already there
                            // is overwritten.
                            if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF") || cn.endsWith("module-info.class")) continue;
                            Path target = out.resolve(cn);
                            Files.createDirectories(target.getParent());
                            Files.write(target, jar.readAllBytes());
                        }
                    }
                }
            }
        }
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty list, e.g. no test-aars folder means no test AARs; the
        // rest is sorted for a stable order.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each child before its parent, so every folder is already empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
