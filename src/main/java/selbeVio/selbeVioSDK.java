package selbeVio;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

/**
 * JNA binding of the capture card's native media library. Each call returns 0 on success and a
 * negative code on failure.
 */
public interface selbeVioSDK extends Library {

	selbeVioSDK INSTANCE = Native.load("selbeVio", selbeVioSDK.class);

	@Structure.FieldOrder({"szFriendlyDevName"})
	public static class DevInfo extends Structure
	{
		public byte[] szFriendlyDevName = new byte[128];
	}

	@Structure.FieldOrder({"videoWidth", "videoHeight"})
	public static class VideoFormat extends Structure
	{
		public int videoWidth;
		public int videoHeight;

		public static class ByReference extends VideoFormat implements Structure.ByReference
		{
		}
	}

	int uvs_media_init(int flags);
	int uvs_media_exit();
	// device type 0: video capture, 1: audio capture, 2: audio renderer
	int uvs_enum_device(int type, DevInfo[] info, IntByReference num);

	// audio index -1: no audio capture device
	int uvs_dev_open(int videoIndex, int audioIndex, IntByReference dev);
	int uvs_dev_close(int dev);
	int uvs_dev_run(int dev);
	int uvs_dev_stop(int dev);
	int uvs_dev_set_audio(int dev, int type, int index);
	int uvs_dev_get_video_property(int dev, VideoFormat format);
	int uvs_dev_get_video_effect_range(int dev, int effect, IntByReference minVal, IntByReference maxVal, IntByReference stepDelta, IntByReference defaultVal);
	int uvs_dev_get_video_effect(int dev, int effect, IntByReference value);
	int uvs_dev_set_video_effect(int dev, int effect, int value);

	// render mode 1: Direct 3D, 0: Direct Draw
	int uvs_preview_start(int dev, Pointer window, int mode);
	int uvs_preview_stop(int dev);
	// null rectangles: the whole display or source area
	int uvs_preview_set_rect(int dev, WinDef.RECT display, WinDef.RECT source, int flags);
	int uvs_preview_freeze(int dev, int freeze);
	int uvs_preview_is_freeze(int dev, IntByReference status);
}
