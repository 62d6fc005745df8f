import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Packs a skin folder into a .ski file: for each file its name length (byte), name, data length (int) and data.
 * Usage: java build/PackSkin.java SRCDIR OUT.ski
 */
public class PackSkin {
	public static void main(String[] args) throws Exception {
		File[] files = new File(args[0]).listFiles(File::isFile);
		// Sorted so the entries land in the same order on every run.
		Arrays.sort(files);
		File out = new File(args[1]);
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (DataOutputStream d = new DataOutputStream(new FileOutputStream(out))) {
			for (File f : files) {
				byte[] name = f.getName().getBytes("UTF-8"), data = Files.readAllBytes(f.toPath());
				// Only the low 8 bits of the length are written, so a name must fit in 255 UTF-8
				// bytes.
				d.writeByte(name.length);
				d.write(name);
				d.writeInt(data.length);
				d.write(data);
			}
		}
	}
}
