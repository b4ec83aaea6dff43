// A short service that uses the config center client: it prints a few values, then takes pushed updates.
// Run from the project's root, after `mvn -B compile`: java -cp target/classes:example example/ConfClient.java
import com.qq.conf.FileUpdate;
import com.qq.conf.NotifyFileUpdate;
import com.qq.conf.ProfileManager;
import com.qq.conf.httpServer.ProfileListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfClient {
	public static void main(String[] args) {
		System.out.println("msgHost = " + ProfileManager.getInstance().getMsgHost());
		System.out.println("msgPort = " + ProfileManager.getIntByKey("msgPort", 0));
		System.out.println("allow_ip.ips = " + ProfileManager.getStringByKey("allow_ip.ips", ""));
		NotifyFileUpdate.registInterface(new FileUpdate() {
			public void updateFile(String file) {
				System.out.println(file + " updated:");
				Properties prop = new Properties();
				// Reads the file that was pushed, under the profile folder. If reading fails, prop
				// stays empty and the loop below prints nothing.
				try (FileInputStream in = new FileInputStream(ProfileManager.getpath() + "/" + file)) {
					prop.load(in);
				} catch (IOException e) {
					e.printStackTrace();
				}
				for (String key : prop.stringPropertyNames()) {
					// Keys are looked up with their file name in front, as in "allow_ip.ips".
					System.out.println("  " + file + "." + key + " = " + ProfileManager.getByKey(file + "." + key));
				}
			}
		});
		// The callback is registered before listening starts, so every pushed update reaches it.
		ProfileListener.listen();
	}
}
