/*
 * Tests the preview window by driving it on the Swing event thread, reading its private fields by
 * reflection, and checking the library's calls as lines the library writes to standard error.
 * Standard error is redirected once per class into a temp file. start() records how many lines
 * already exist, and each assertCalls consumes the lines written since then, so every check sees
 * only the calls made after the previous check. The libc binding also lets one test point the
 * library at a different device list through an environment variable.
 */
package selbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Panel;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Drives the real window against the stand-in library in stubs/, and reads the results back through
 * selbeVioDev and through the stand-in's lines on standard error, which go to a file.
 */
public class selbeVioPreviewTest {

	/**
	 * Binds the C library so the test can redirect descriptor 2 and set environment variables
	 * inside this process, where the native library sees them.
	 */
	interface libc extends Library
	{
		libc INSTANCE = Native.load("c", libc.class);
		int open(String path, int flags, int mode);
		int dup2(int from, int to);
		int setenv(String name, String value, int overwrite);
	}

	/**
	 * Like Runnable but allowed to throw, so reflection calls can run on the event thread.
	 */
	interface action
	{
		void run() throws Exception;
	}

	/**
	 * Slider field names indexed by effect number 0 to 5, which slider(int) relies on.
	 */
	private static final String[] SLIDERS = {"brightnessSlider", "contrastSlider", "hueSlider", "saturationSlider", "sharpnessSlider", "gammaSlider"};
	private static File log;
	/**
	 * Log lines already checked; assertCalls reads only past this point.
	 */
	private int logStart;
	private selbeVioPreview window;
	/**
	 * The window's own default close operation, kept before start() overrides it.
	 */
	private int closeOperation;

	@BeforeClass
	public static void sendStandardErrorToLog() throws Exception
	{
		log = File.createTempFile("stub", ".log");
		// dup2 puts the log file on descriptor 2, so native writes to standard error land in the
		// file for the rest of the run.
		libc.INSTANCE.dup2(libc.INSTANCE.open(log.getPath(), 02001, 0), 2); // O_WRONLY | O_APPEND
	}

	private void onScreen(action a) throws Exception
	{
		// Checked exceptions are wrapped so invokeAndWait reports them to the test.
		EventQueue.invokeAndWait(() -> {
			try
			{
				a.run();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// A second empty pass lets events posted while the action ran be handled before the test
		// reads results.
		EventQueue.invokeAndWait(() -> {});
	}

	private void start() throws Exception
	{
		// Taken before the window is built, so the start-up calls are the first ones assertCalls
		// sees.
		logStart = Files.readAllLines(log.toPath()).size();
		onScreen(() -> {
			window = new selbeVioPreview();
			closeOperation = window.getDefaultCloseOperation();
			// the test process must outlive the window
			window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			window.setVisible(true);
		});
	}

	@After
	public void close() throws Exception
	{
		// Skips windows that were never started or that a test already closed.
		if (window != null && window.isDisplayable())
		{
			// A closing event, as from the title bar, so the window's own close handling runs.
			onScreen(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		}
	}

	/** Asserts that the stand-in got these calls in this order since the last look, and returns all it got. */
	private String assertCalls(String... calls) throws Exception
	{
		List<String> lines = Files.readAllLines(log.toPath());
		lines = lines.subList(logStart, lines.size());
		// The lines read are consumed; calling with no arguments just skips ahead.
		logStart += lines.size();
		int i = 0;
		for (String call : calls)
		{
			// Each call is searched from just past the previous match, so order matters but other
			// lines may come between: with lines A, X, B the calls A, B pass and B, A fail.
			while (i < lines.size() && !lines.get(i).contains(call))
			{
				i++;
			}
			// i++ moves past the match so one line cannot satisfy two calls.
			assertTrue(call + " in " + lines, i++ < lines.size());
		}
		return String.join("\n", lines);
	}

	private Object field(String name) throws Exception
	{
		Field f = selbeVioPreview.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(window);
	}

	private selbeVioDev dev() throws Exception
	{
		return (selbeVioDev) field("uvsDev");
	}

	private JSlider slider(int effect) throws Exception
	{
		return (JSlider) field(SLIDERS[effect]);
	}

	/**
	 * Fails unless the device query returns 0.
	 */
	private int effect(int effect) throws Exception
	{
		IntByReference value = new IntByReference();
		assertEquals(0, dev().GetVideoEffect(effect, value));
		return value.getValue();
	}

	private List<String> items(String comboBox) throws Exception
	{
		JComboBox<?> box = (JComboBox<?>) field(comboBox);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < box.getItemCount(); i++)
		{
			items.add(box.getItemAt(i).toString().trim());
		}
		return items;
	}

	private void click(String text) throws Exception
	{
		onScreen(() -> {
			for (Component c : window.getContentPane().getComponents())
			{
				// Only buttons placed directly in the content pane are found; every one whose text
				// matches exactly is clicked.
				if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text))
				{
					((AbstractButton) c).doClick();
				}
			}
		});
	}

	private String previewStart(int dev, int mode) throws Exception
	{
		Pointer panel = Native.getComponentPointer((Panel) field("displayPanel"));
		// The display panel's native handle is printed in lower-case hex, as the library logs it.
		return "uvs_preview_start(dev " + dev + ", window 0x" + Long.toHexString(Pointer.nativeValue(panel)) + ", mode " + mode + ") -> 0";
	}

	@Test
	public void startFillsTheListsWithTheLibrarysDevices() throws Exception
	{
		start();
		assertCalls("uvs_media_init(0) stubs/devices.txt: 6 devices -> 0", "uvs_enum_device(type 1, capacity 16) count 2 -> 0",
				"uvs_enum_device(type 2, capacity 16) count 2 -> 0", "uvs_enum_device(type 0, capacity 16) count 2 -> 0");
		assertEquals(Arrays.asList("Line In", "Microphone"), items("audioInComboBox"));
		assertEquals(Arrays.asList("Speakers", "Headphones"), items("audioOutComboBox"));
		assertEquals(Arrays.asList("HD Capture 1080p", "HD Capture 720p"), items("videoInComboBox"));
	}

	@Test
	public void startOpensTheFirstVideoDeviceAndLoadsTheSliders() throws Exception
	{
		start();
		String calls = assertCalls("uvs_dev_open(video 0, audio 0) dev 0 -> 0", "uvs_dev_set_audio(dev 0, type 2, index 0) -> 0",
				"uvs_dev_run(dev 0) -> 0", previewStart(0, 1));
		assertEquals(0, ((JComboBox<?>) field("videoInComboBox")).getSelectedIndex());
		// Equal first and last positions mean uvs_dev_open appears exactly once.
		assertEquals("opened once", calls.indexOf("uvs_dev_open"), calls.lastIndexOf("uvs_dev_open"));
		assertFalse("loading writes nothing back", calls.contains("uvs_dev_set_video_effect"));
		for (int i = 0; i < 6; i++)
		{
			IntByReference min = new IntByReference(), max = new IntByReference();
			dev().GetVideoEffectRange(i, min, max, new IntByReference(), new IntByReference());
			assertEquals(min.getValue(), slider(i).getMinimum());
			assertEquals(max.getValue(), slider(i).getMaximum());
			assertEquals(effect(i), slider(i).getValue());
		}
	}

	@Test
	public void switchingTheVideoDeviceReopensWithTheAudioChoices() throws Exception
	{
		start();
		onScreen(() -> {
			// Changed before the switch so the reopen can be seen using audio index 1 and the
			// reload resetting the slider.
			slider(0).setValue(10);
			((JComboBox<?>) field("audioInComboBox")).setSelectedIndex(1);
			((JComboBox<?>) field("audioOutComboBox")).setSelectedIndex(1);
		});
		assertCalls("uvs_dev_set_video_effect(dev 0, effect 0, value 10) -> 0");
		onScreen(() -> ((JComboBox<?>) field("videoInComboBox")).setSelectedIndex(1));
		String calls = assertCalls("uvs_dev_stop(dev 0) -> 0", "uvs_dev_close(dev 0) -> 0", "uvs_dev_open(video 1, audio 1) dev 1 -> 0",
				"uvs_dev_set_audio(dev 1, type 2, index 1) -> 0", "uvs_dev_run(dev 1) -> 0", previewStart(1, 1));
		assertFalse("loading writes nothing back", calls.contains("uvs_dev_set_video_effect"));
		assertEquals("reloaded", 0, slider(0).getValue());
		// a device that is in use fails to open and is not kept
		selbeVioDev other = new selbeVioDev(0, -1, new IntByReference());
		onScreen(() -> ((JComboBox<?>) field("videoInComboBox")).setSelectedIndex(0));
		other.Close();
		assertCalls("uvs_dev_close(dev 1) -> 0", "uvs_dev_open(video 0, audio 1) dev -1 -> -4");
		assertNull(dev());
	}

	@Test
	public void renderModeRestartsThePreviewOnlyWhenItChanges() throws Exception
	{
		start();
		// Drops the start-up calls so only the clicks' calls are checked.
		assertCalls();
		click("Direct Draw");
		assertCalls("uvs_preview_stop(dev 0) -> 0", previewStart(0, 0));
		click("Direct Draw");
		// An empty result shows a second click on the current mode makes no library call.
		assertEquals("", assertCalls());
		click("Direct 3D");
		assertCalls("uvs_preview_stop(dev 0) -> 0", previewStart(0, 1));
	}

	@Test
	public void slidersWriteTheirEffects() throws Exception
	{
		start();
		for (int i = 0; i < 6; i++)
		{
			JSlider slider = slider(i);
			// Each slider gets a different value above its minimum, so each write can be told
			// apart.
			int value = slider.getMinimum() + 3 + i;
			onScreen(() -> slider.setValue(value));
			assertEquals(value, effect(i));
		}
	}

	@Test
	public void digitalZoomCropsTheCentreOfTheFrameThenClears() throws Exception
	{
		start();
		assertCalls();
		click("Digital Zoom");
		// For 1920x1080 the crop is the middle half: from 1920/4=480 and 1080/4=270 to
		// 480+960=1440 and 270+540=810.
		assertCalls("uvs_dev_get_video_property(dev 0) 1920x1080 -> 0",
				"uvs_preview_set_rect(dev 0, display 0,0,0,0, source 480,270,1440,810, flags 0) -> 0");
		click("Digital Zoom");
		assertCalls("uvs_preview_set_rect(dev 0, display 0,0,0,0, source 0,0,0,0, flags 0) -> 0");
	}

	@Test
	public void previewFreezeToggles() throws Exception
	{
		start();
		IntByReference status = new IntByReference();
		click("Preview Freeze");
		dev().PreviewIsFreeze(status);
		assertEquals(1, status.getValue());
		click("Preview Freeze");
		dev().PreviewIsFreeze(status);
		assertEquals(0, status.getValue());
	}

	@Test
	public void previewRectShowsTheCentreOfThePanelThenClears() throws Exception
	{
		start();
		Panel panel = (Panel) field("displayPanel");
		int w = panel.getWidth(), h = panel.getHeight();
		assertTrue(w > 0 && h > 0);
		assertCalls();
		click("Preview Rect");
		// The display rectangle is the middle half of the panel: a 400x300 panel gives
		// 100,75,300,225.
		assertCalls("uvs_preview_set_rect(dev 0, display " + w / 4 + "," + h / 4 + "," + (w / 4 + w / 2) + "," + (h / 4 + h / 2)
				+ ", source 0,0,0,0, flags 0) -> 0");
		click("Preview Rect");
		assertCalls("uvs_preview_set_rect(dev 0, display 0,0,0,0, source 0,0,0,0, flags 0) -> 0");
	}

	@Test
	public void closingStopsTheDeviceAndReleasesTheLibrary() throws Exception
	{
		start();
		assertCalls();
		// Called directly so the log can be checked; the later @After call finds the window no
		// longer displayable.
		close();
		assertCalls("uvs_dev_stop(dev 0) -> 0", "uvs_dev_close(dev 0) -> 0", "uvs_media_exit() -> 0");
		assertFalse(window.isDisplayable());
		// The window asks to exit on close, which start() had to replace.
		assertEquals(JFrame.EXIT_ON_CLOSE, closeOperation);
	}

	@Test
	public void withNoVideoDeviceNothingOpensAndTheButtonsDoNothing() throws Exception
	{
		File devices = File.createTempFile("devices", ".txt");
		// An audio input and a renderer but no video device; the library reads this file's path
		// from SELBEVIO_DEVICES.
		Files.write(devices.toPath(), "audio Line In\nrenderer Speakers\n".getBytes());
		libc.INSTANCE.setenv("SELBEVIO_DEVICES", devices.getPath(), 1);
		try
		{
			start();
		}
		finally
		{
			// Restored in finally so later tests get the six-device list even if start fails.
			libc.INSTANCE.setenv("SELBEVIO_DEVICES", "stubs/devices.txt", 1);
		}
		// Matches on the count alone because the init line names the temp file.
		assertCalls("2 devices -> 0", "uvs_enum_device(type 0, capacity 16) count 0 -> 0");
		assertEquals(0, items("videoInComboBox").size());
		assertNull(dev());
		for (String button : new String[] {"Direct Draw", "Digital Zoom", "Preview Freeze", "Preview Rect"})
		{
			click(button);
		}
		assertEquals("", assertCalls());
	}

	@Test
	public void failedQueriesLeaveSlidersZoomAndFreezeAsTheyWere() throws Exception
	{
		start();
		onScreen(() -> slider(5).setValue(300));
		// Closing the device without the window knowing makes its later queries fail with negative
		// codes.
		dev().Close();
		assertCalls();
		click("Digital Zoom");
		click("Preview Freeze");
		// videoEffect reloads the sliders; running it after the close checks that a failed range
		// query leaves each slider's minimum and value as they were.
		Method load = selbeVioPreview.class.getDeclaredMethod("videoEffect");
		load.setAccessible(true);
		onScreen(() -> load.invoke(window));
		String calls = assertCalls("uvs_dev_get_video_property(dev 0) 0x0 -> -3", "uvs_preview_is_freeze(dev 0) status 0 -> -3");
		assertFalse(calls.contains("uvs_preview_set_rect") || calls.contains("uvs_preview_freeze("));
		assertFalse((Boolean) field("digitalZoom"));
		assertEquals(72, slider(5).getMinimum());
		assertEquals(300, slider(5).getValue());
	}
}
