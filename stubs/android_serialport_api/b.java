/*
 * Stand-in for the fingerprint SDK vendor's serial port finder (obfuscated as android_serialport_api.b):
 * lists the device nodes of the serial drivers that /proc/tty/drivers names (README).
 */
package android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class b
{
	public static List<String> a() throws IOException
	{
		List<String> nodes = new ArrayList<>();
		try (BufferedReader drivers = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
			String line;
			while ((line = drivers.readLine()) != null) {
				String[] fields = line.trim().split(" +");
				if (fields.length < 5 || !fields[fields.length - 1].equals("serial")) {
					continue;
				}
				File root = new File(fields[1]);
				File[] files = root.getParentFile().listFiles();
				if (files == null) {
					continue;
				}
				for (File file : files) {
					if (file.getName().startsWith(root.getName()) && !nodes.contains(file.getPath())) {
						nodes.add(file.getPath());
					}
				}
			}
		}
		return nodes;
	}
}
