/*
 * Build step, run by Maven at process-sources: `java tools/AarClasses.java target`.
 * Maven keeps AARs off the class path, so this lays each AAR's classes.jar and libs/*.jar into
 * target/classes (test-scope AARs into target/test-classes). AARs hold no R classes, yet their
 * code reads them: one R class per library package is written from the AAR's R.txt and compiled.
 * aapt 1 cannot link library resources, so each (type, name) only gets a unique id in a range the
 * app's own resources never use (0x7f40xxxx up, one type id per type); styleable arrays and
 * indexes stay as R.txt gives them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

public class AarClasses {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path classes = target.resolve("classes");
        Map<String, List<String>> symbols = new TreeMap<>();
        List<Path> aars;
        try (Stream<Path> found = Files.walk(target.resolve("aar"))) {
            aars = found.filter(file -> file.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            Path out = aar.getParent().getFileName().toString().equals("test")
                    ? target.resolve("test-classes") : classes;
            String manifest = "";
            List<String> rows = List.of();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : zip.stream().toList()) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unpack(zip.getInputStream(entry), out);
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    } else if (name.equals("R.txt")) {
                        rows = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).lines().toList();
                    }
                }
            }
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (pkg.find() && !rows.isEmpty()) symbols.computeIfAbsent(pkg.group(1), key -> new ArrayList<>()).addAll(rows);
        }
        // One id per (type, name) across all libraries, so two libraries that share a resource
        // read the same number, as they would after a real link.
        Map<String, Map<String, Integer>> ids = new TreeMap<>();
        for (List<String> rows : symbols.values()) {
            for (String row : rows) {
                String[] part = row.split(" ");
                if (part.length < 3 || !part[0].equals("int") || part[1].equals("styleable")) continue;
                ids.computeIfAbsent(part[1], type -> new TreeMap<>()).putIfAbsent(part[2], 0);
            }
        }
        int typeId = 0x40;
        for (Map<String, Integer> names : ids.values()) {
            int entry = 0;
            for (Map.Entry<String, Integer> name : names.entrySet()) name.setValue(0x7f000000 | typeId << 16 | entry++);
            typeId++;
        }
        Path sources = target.resolve("aar-r");
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, List<String>> library : symbols.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String row : library.getValue()) {
                String[] part = row.split(" ", 4);
                if (part.length < 4) continue;
                String value = part[1].equals("styleable") ? part[3] : "0x" + Integer.toHexString(ids.get(part[1]).get(part[2]));
                types.computeIfAbsent(part[1], type -> new StringBuilder())
                        .append("        public static ").append(part[0]).append(' ').append(part[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder source = new StringBuilder("package " + library.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> source.append("    public static final class ").append(type)
                    .append(" {\n").append(body).append("    }\n"));
            Path file = sources.resolve(library.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.append("}\n"));
            files.add(file.toString());
        }
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "--release", "17", "-nowarn"));
        javac.addAll(files);
        if (!files.isEmpty() && ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("The library R classes did not compile.");
        }
    }

    private static void unpack(InputStream jar, Path out) throws IOException {
        try (ZipInputStream entries = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null;) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/MANIFEST")) continue;
                Path file = out.resolve(entry.getName()).normalize();
                if (!file.startsWith(out)) continue;
                Files.createDirectories(file.getParent());
                Files.write(file, entries.readAllBytes());
            }
        }
    }
}
