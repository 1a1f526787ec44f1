import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper (run by exec-maven-plugin in generate-sources):
 *   java build-tools/Aars.java <basedir> <buildDir>
 * Expands the classes of every AAR copied by maven-dependency-plugin (target/aars/main: compile
 * scope -> target/classes; the rest of target/aars/all -> target/test-classes), gathers the AARs'
 * resources (rewritten for Debian's aapt v1) and runs aapt to write R.java for the app and for
 * every library package, plus target/resources.ap_ for Robolectric.
 */
public class Aars {
    static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    static final Pattern LSTAR = Pattern.compile("<attr\\s+name=\"android:lStar\"\\s*/>");
    static final Pattern PKG = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path build = Paths.get(args.length > 1 ? args[1] : base.resolve("target").toString()).toAbsolutePath();
        Path mainDir = build.resolve("aars/main"), allDir = build.resolve("aars/all");
        Path work = build.resolve("aar-res");
        deleteTree(work);
        Files.createDirectories(work);

        Set<String> mainNames = new TreeSet<>(list(mainDir));
        Set<String> allNames = new TreeSet<>(list(allDir));
        allNames.addAll(mainNames);
        List<Path> resDirs = new ArrayList<>();
        Set<String> pkgs = new TreeSet<>();
        for (String name : allNames) {
            boolean main = mainNames.contains(name);
            Path aar = (main ? mainDir : allDir).resolve(name);
            Path out = build.resolve(main ? "classes" : "test-classes");
            Files.createDirectories(out);
            String stem = name.replaceAll("\\.aar$", "");
            String manifest = null;
            boolean hasRtxt = false, hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { expandJar(in, out); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    } else if (n.equals("R.txt")) {
                        hasRtxt = true;
                    } else if (n.startsWith("res/")) {
                        hasRes = true;
                        Path dst = work.resolve(stem).resolve(n);
                        Files.createDirectories(dst.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            String s = new String(data, StandardCharsets.UTF_8);
                            s = ID.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                            s = LSTAR.matcher(s).replaceAll("<attr name=\"android_lStar\" format=\"float\"/>");
                            data = s.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(dst, data);
                    }
                }
            }
            if (hasRes) resDirs.add(work.resolve(stem).resolve("res"));
            if (hasRtxt && manifest != null) {
                Matcher m = PKG.matcher(manifest);
                if (m.find()) pkgs.add(m.group(1));
            }
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        String appPkg = null;
        Matcher m = PKG.matcher(Files.readString(manifest));
        if (m.find()) appPkg = m.group(1);
        pkgs.remove(appPkg);

        Path gen = build.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", build.resolve("resources.ap_").toString()));
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        System.out.println("[aars] " + allNames.size() + " AARs, " + resDirs.size() + " res dirs, "
                + pkgs.size() + " library packages");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println("[aars] aapt failed: " + String.join(" ", cmd));
            System.exit(rc);
        }
    }

    static List<String> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).toList();
        }
    }

    static void expandJar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            Path dst = out.resolve(n).normalize();
            if (!dst.startsWith(out)) continue;
            Files.createDirectories(dst.getParent());
            byte[] data = zin.readAllBytes();
            if (n.startsWith("META-INF/services/") && Files.exists(dst)) {
                String old = Files.readString(dst);
                String add = new String(data, StandardCharsets.UTF_8);
                if (!old.contains(add.trim())) Files.writeString(dst, old + "\n" + add);
            } else {
                Files.write(dst, data);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
        }
    }
}
