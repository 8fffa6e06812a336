import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step between the two aapt passes: reads the names that res/ defines (the R.java of aapt's
 * first pass) and writes public.xml and ids.xml that pin each of them to its value in the
 * checked-in R.java. A name that the checked-in R.java lacks fails the build.
 *
 * Usage: java PinResourceIds.java SCRATCH_R_JAVA CHECKED_IN_R_JAVA OUT_VALUES_DIR
 */
public class PinResourceIds {
	/**
	 * Each class line starts a new type; every matching int field after it belongs to that type
	 * until the next class line.
	 */
	private static final Pattern CLASS = Pattern.compile("public static final class (\\w+)");
	/**
	 * Only hex int constants ending in a semicolon match; arrays and decimal values are not read.
	 */
	private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");

	/** type -> (name -> value) of the int constants in an R.java; styleable is left out. */
	private static Map<String, Map<String, String>> read(Path rJava) throws IOException {
		Map<String, Map<String, String>> types = new LinkedHashMap<>();
		String type = null;
		for (String line : Files.readAllLines(rJava, StandardCharsets.UTF_8)) {
			Matcher c = CLASS.matcher(line);
			if (c.find()) {
				type = c.group(1);
				continue;
			}
			Matcher f = FIELD.matcher(line);
			// Fields before the first class line (type still null) and all styleable fields are
			// dropped.
			if (type != null && !type.equals("styleable") && f.find()) {
				types.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(f.group(1), f.group(2));
			}
		}
		return types;
	}

	public static void main(String[] args) throws IOException {
		Map<String, Map<String, String>> defined = read(Path.of(args[0]));
		Map<String, Map<String, String>> pinned = read(Path.of(args[1]));
		Path out = Path.of(args[2]);
		Files.createDirectories(out);

		// Sorted and free of duplicates, so the error report has a stable order.
		TreeSet<String> unknown = new TreeSet<>();
		try (PrintWriter pub = new PrintWriter(Files.newBufferedWriter(out.resolve("public.xml")));
				PrintWriter ids = new PrintWriter(Files.newBufferedWriter(out.resolve("ids.xml")))) {
			pub.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
			ids.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
			for (Map.Entry<String, Map<String, String>> type : defined.entrySet()) {
				// A type that the checked-in R.java lacks makes every one of its names unknown.
				Map<String, String> values = pinned.getOrDefault(type.getKey(), Map.of());
				for (String name : type.getValue().keySet()) {
					String value = values.get(name);
					if (value == null) {
						unknown.add(type.getKey() + "/" + name);
						continue;
					}
					pub.printf("  <public type=\"%s\" name=\"%s\" id=\"%s\" />%n", type.getKey(), name, value);
					// Only names of type id are also declared in ids.xml.
					if (type.getKey().equals("id")) {
						ids.printf("  <item type=\"id\" name=\"%s\" />%n", name);
					}
				}
			}
			pub.println("</resources>");
			ids.println("</resources>");
		}
		// Both files are already closed here, so they stay on disk even when the build fails.
		if (!unknown.isEmpty()) {
			System.err.println("Resources that the checked-in R.java does not name: " + unknown);
			System.exit(1);
		}
	}
}
