/*
 * Wraps one native capture device: the constructor opens it through the library and keeps the
 * handle it gets back, and each other method passes that handle with its arguments to one library
 * call and returns that call's code unchanged. No method checks state. The caller must check the
 * open result first, and call Close last.
 */
package selbeVio;

import java.awt.Component;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

/**
 * One opened capture device. Each method returns the library's code.
 */
public class selbeVioDev {

	/**
	 * Handle written by uvs_dev_open; it stays -1 when the library does not write it, as in a
	 * failed open.
	 */
	private int dev;

	public selbeVioDev(int videoIndex, int audioIndex, IntByReference result)
	{
		IntByReference handle = new IntByReference(-1);
		// The open code goes into result instead of an exception, so a failed open still yields an
		// object; callers check it with isSuccessed.
		result.setValue(selbeVioSDK.INSTANCE.uvs_dev_open(videoIndex, audioIndex, handle));
		dev = handle.getValue();
	}

	public static boolean isSuccessed(int r)
	{
		// Zero and positive codes count as success: 0 passes, -4 fails.
		return r >= 0;
	}

	public int Run()
	{
		return selbeVioSDK.INSTANCE.uvs_dev_run(dev);
	}

	public int Stop()
	{
		return selbeVioSDK.INSTANCE.uvs_dev_stop(dev);
	}

	public int Close()
	{
		return selbeVioSDK.INSTANCE.uvs_dev_close(dev);
	}

	public int SetAudioDevice(int type, int index)
	{
		return selbeVioSDK.INSTANCE.uvs_dev_set_audio(dev, type, index);
	}

	public int PreviewStart(Component component, int mode)
	{
		return selbeVioSDK.INSTANCE.uvs_preview_start(dev, Native.getComponentPointer(component), mode);
	}

	public int PreviewStop()
	{
		return selbeVioSDK.INSTANCE.uvs_preview_stop(dev);
	}

	public int PreviewSetRect(WinDef.RECT display, WinDef.RECT source, int flags)
	{
		return selbeVioSDK.INSTANCE.uvs_preview_set_rect(dev, display, source, flags);
	}

	public int PreviewFreeze(boolean freeze)
	{
		// The native call takes an int, so true becomes 1 and false 0.
		return selbeVioSDK.INSTANCE.uvs_preview_freeze(dev, freeze ? 1 : 0);
	}

	public int PreviewIsFreeze(IntByReference status)
	{
		// The freeze state is written into status by the library; read it only after a successful
		// return code.
		return selbeVioSDK.INSTANCE.uvs_preview_is_freeze(dev, status);
	}

	public int GetVideoProperty(selbeVioSDK.VideoFormat format)
	{
		return selbeVioSDK.INSTANCE.uvs_dev_get_video_property(dev, format);
	}

	public int GetVideoEffectRange(int effect, IntByReference minVal, IntByReference maxVal, IntByReference stepDelta, IntByReference defaultVal)
	{
		return selbeVioSDK.INSTANCE.uvs_dev_get_video_effect_range(dev, effect, minVal, maxVal, stepDelta, defaultVal);
	}

	public int GetVideoEffect(int effect, IntByReference value)
	{
		return selbeVioSDK.INSTANCE.uvs_dev_get_video_effect(dev, effect, value);
	}

	public int SetVideoEffect(int effect, int value)
	{
		return selbeVioSDK.INSTANCE.uvs_dev_set_video_effect(dev, effect, value);
	}
}
