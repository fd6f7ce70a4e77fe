/*
 * Opens a resource path relative to the GameCanvas instance's class.
 */
import java.io.InputStream;

public final class Resources {
	public static InputStream getResourceAsStream(String path){
		return GameCanvas.instance.getClass().getResourceAsStream(path);
	}
}
