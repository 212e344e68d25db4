/*
 * Singleton that reports whether a text contains the word "camera", ignoring case.
 */
package camera.detect;

public class CameraMatcher
{
	private final static CameraMatcher instance = new CameraMatcher();

	public final String keyword = "camera";

	private CameraMatcher()
	{
	}

	public static CameraMatcher getInstance()
	{
		return instance;
	}

	public boolean matchesCamera(String cameraOpenCloseHandling)
	{
		// Lowercases with the default locale; a null argument throws NullPointerException.
		String lowerCaseCameraOpenCloseHandling = cameraOpenCloseHandling.toLowerCase();
		if (lowerCaseCameraOpenCloseHandling.contains(keyword))
		{
			return true;
		}
		return false;
	}

}
