/*
 * A Swing window that lists the audio capture, audio renderer and video capture devices reported
 * by selbeVioSDK and opens the chosen video device through selbeVioDev. It then runs the device's
 * preview inside an AWT panel. Opening the window initialises the SDK, fills the combo boxes and
 * opens a device; closing the window stops the device and then exits the SDK. Each control's
 * listener works on the open device held in uvsDev and does nothing when none is open. The boolean
 * fields record the preview, effect and crop state between calls.
 */
package selbeVio;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import java.awt.EventQueue;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class selbeVioPreview extends JFrame {

	private JPanel contentPane;
	/**
	 * Preview target handed to PreviewStart; its current pixel size also sizes the rectangle in
	 * previewRect.
	 */
	private Panel displayPanel;
	private JComboBox<String> audioInComboBox;
	private JComboBox<String> audioOutComboBox;
	private JComboBox<String> videoInComboBox;
	private JRadioButton d3dRadioButton;
	private JRadioButton ddrawRadioButton;
	private JSlider brightnessSlider;
	private JSlider contrastSlider;
	private JSlider hueSlider;
	private JSlider saturationSlider;
	private JSlider sharpnessSlider;
	private JSlider gammaSlider;
	/**
	 * Maps each effect slider to its SDK effect index; built in sampleRun before any device opens,
	 * and read by videoEffect and changeEffect.
	 */
	private Map<JSlider, Integer> effectMap;
	private selbeVioDev uvsDev;
	/**
	 * False while videoEffect loads ranges and values into the sliders, so the change events this
	 * fires are not written back to the device.
	 */
	private boolean videoEffect;
	/**
	 * Video index of the device last opened; starts at 0 and is compared in devStart to skip
	 * reopening the same device.
	 */
	private int videoIndex;
	private boolean previewStart;
	/**
	 * Render mode of the running preview, valid only while previewStart is true.
	 */
	private int previewMode;
	/**
	 * At most one of these two is true, matching the rectangle currently applied by
	 * PreviewSetRect.
	 */
	private boolean digitalZoom;
	private boolean displayRect;


	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					selbeVioPreview frame = new selbeVioPreview();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public selbeVioPreview() {
		// SDK setup waits for the window to open, and teardown runs on closing before
		// EXIT_ON_CLOSE ends the process.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				sampleRun();
			}
			@Override
			public void windowClosing(WindowEvent e) {
				sampleStop();
			}
		});
		setTitle(getClass().getSimpleName());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(800, 700);
		setLocationRelativeTo(null);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(2, 2, 2, 2));
		setContentPane(contentPane);
		// Six columns and seven rows; only the first row grows, and it holds the display panel
		// spanning all six columns.
		contentPane.setLayout(new MigLayout("", "[][grow][grow][][grow][grow]", "[grow][][][][][][]"));
		
		displayPanel = new Panel();
		contentPane.add(displayPanel, "cell 0 0 6 1,grow");
		
		JLabel audioInLabel = new JLabel("Audio Capture");
		contentPane.add(audioInLabel, "cell 0 1");
		
		audioInComboBox = new JComboBox<String>();
		contentPane.add(audioInComboBox, "cell 1 1 2 1,growx");
		
		JLabel videoInLabel = new JLabel("Video Capture");
		contentPane.add(videoInLabel, "cell 3 1");
		
		videoInComboBox = new JComboBox<String>();
		// JComboBox reports both the deselection and the selection, and it also reports the
		// automatic selection of the first item added; the repeated calls return early in
		// devStart.
		videoInComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				devStart();
			}
		});
		contentPane.add(videoInComboBox, "cell 4 1 2 1,growx");
		
		JLabel audioOutLabel = new JLabel("Audio Renderer");
		contentPane.add(audioOutLabel, "cell 0 2");
		
		audioOutComboBox = new JComboBox<String>();
		// A renderer change reaches devStart, but devStart reopens only when the video index
		// differs from the one last opened.
		audioOutComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				devStart();
			}
		});
		contentPane.add(audioOutComboBox, "cell 1 2 2 1,growx");
		
		JLabel renderModeLabel = new JLabel("Video Render Mode");
		contentPane.add(renderModeLabel, "cell 3 2");
		
		d3dRadioButton = new JRadioButton("Direct 3D", true);
		// Clicking the already selected button still fires, and videoPreview then returns without
		// restarting.
		d3dRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				videoPreview();
			}
		});
		contentPane.add(d3dRadioButton, "cell 4 2,growx");
		
		ddrawRadioButton = new JRadioButton("Direct Draw");
		ddrawRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				videoPreview();
			}
		});
		contentPane.add(ddrawRadioButton, "cell 5 2,growx");
		
		ButtonGroup group = new ButtonGroup();
		group.add(d3dRadioButton);
		group.add(ddrawRadioButton);
		
		JLabel brightnessLabel = new JLabel("Brightness");
		contentPane.add(brightnessLabel, "cell 0 3");
		
		brightnessSlider = new JSlider();
		brightnessSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeEffect(e);
			}
		});
		contentPane.add(brightnessSlider, "cell 1 3 2 1,growx");
		
		JLabel contrastLabel = new JLabel("Contrast");
		contentPane.add(contrastLabel, "cell 3 3");
		
		contrastSlider = new JSlider();
		contrastSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeEffect(e);
			}
		});
		contentPane.add(contrastSlider, "cell 4 3 2 1,growx");
		
		JLabel hueLabel = new JLabel("Hue");
		contentPane.add(hueLabel, "cell 0 4");
		
		hueSlider = new JSlider();
		hueSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeEffect(e);
			}
		});
		contentPane.add(hueSlider, "cell 1 4 2 1,growx");
		
		JLabel saturationLabel = new JLabel("Saturation");
		contentPane.add(saturationLabel, "cell 3 4");
		
		saturationSlider = new JSlider();
		saturationSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeEffect(e);
			}
		});
		contentPane.add(saturationSlider, "cell 4 4 2 1,growx");
		
		JLabel sharpnessLabel = new JLabel("Sharpness");
		contentPane.add(sharpnessLabel, "cell 0 5");
		
		sharpnessSlider = new JSlider();
		sharpnessSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeEffect(e);
			}
		});
		contentPane.add(sharpnessSlider, "cell 1 5 2 1,growx");
		
		JLabel gammaLabel = new JLabel("Gamma");
		contentPane.add(gammaLabel, "cell 3 5");
		
		gammaSlider = new JSlider();
		gammaSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changeEffect(e);
			}
		});
		contentPane.add(gammaSlider, "cell 4 5 2 1,growx");
		
		JButton digitalZoomButton = new JButton("Digital Zoom");
		digitalZoomButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				previewDigtalZoom();
			}
		});
		contentPane.add(digitalZoomButton, "cell 2 6,growx");
		
		JButton previewFreezeButton = new JButton("Preview Freeze");
		previewFreezeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				previewFreeze();
			}
		});
		contentPane.add(previewFreezeButton, "cell 4 6,growx");
		
		JButton previewRectButton = new JButton("Preview Rect");
		previewRectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				previewRect();
			}
		});
		contentPane.add(previewRectButton, "cell 5 6,growx");


	}
	
	private void videoPreview()
	{
		if (uvsDev != null)
		{
			// Direct 3D is passed as mode 1 and Direct Draw as mode 0.
			int renderMode = d3dRadioButton.isSelected() ? 1 : 0;
			if (previewStart)
			{
				if (previewMode == renderMode)
				{
					return;
				}
				// A running preview in the other mode is stopped before it restarts in the new
				// mode.
				uvsDev.PreviewStop();
			}
			// A failed start leaves previewStart false, so the next radio click tries again.
			previewStart = selbeVioDev.isSuccessed(uvsDev.PreviewStart(displayPanel, renderMode));
			previewMode = renderMode;
		}
	}
	
	private void videoEffect()
	{
		videoEffect = false;
		if (uvsDev != null)
		{
			IntByReference minVal = new IntByReference();
			IntByReference maxVal = new IntByReference();
			IntByReference stepDelta = new IntByReference();
			IntByReference defaultVal = new IntByReference();
			IntByReference currentVal = new IntByReference();
			
			for (JSlider slider : effectMap.keySet())
			{
				int effect = effectMap.get(slider);
				// A slider whose range query fails keeps JSlider's default 0 to 100 range and
				// value 50.
				int r = uvsDev.GetVideoEffectRange(effect, minVal, maxVal, stepDelta, defaultVal);
				if (selbeVioDev.isSuccessed(r))
				{
					slider.setMinimum(minVal.getValue());
					slider.setMaximum(maxVal.getValue());

					if (selbeVioDev.isSuccessed(uvsDev.GetVideoEffect(effect, currentVal)))
					{
						slider.setValue(currentVal.getValue());
					}
				}
			}
		}
		videoEffect = true;
	}
	
	private void changeEffect(ChangeEvent e)
	{
		if (videoEffect && uvsDev != null)
		{
			for (JSlider slider : effectMap.keySet())
			{
				// Finds the slider that raised the event and sends its value under its effect
				// index.
				if (e.getSource().equals(slider))
				{
					uvsDev.SetVideoEffect(effectMap.get(slider), slider.getValue());
					break;
				}
			}
		}
	}
	
	private void previewDigtalZoom()
	{
		if (uvsDev != null)
		{
			if (digitalZoom)
			{
				// Both rectangles are cleared, so both flags are reset.
				uvsDev.PreviewSetRect(null, null, 0);
				digitalZoom = false;
				displayRect = false;
			}
			else
			{
				selbeVioSDK.VideoFormat.ByReference format = new selbeVioSDK.VideoFormat.ByReference();
				int r = uvsDev.GetVideoProperty(format);
				if (selbeVioDev.isSuccessed(r))
				{
					WinDef.RECT rc = new WinDef.RECT();
					// This crops the centre half of the video frame, in source coordinates, passed
					// as the second argument. For example, 1920x1080 gives left 480, top 270,
					// right 1440, bottom 810. A null rectangle is the whole area, so each call also clears
					// the other button's rectangle, and passing two nulls clears both.
					rc.left = format.videoWidth / 4;
					rc.top = format.videoHeight / 4;
					rc.right = rc.left + format.videoWidth / 2;
					rc.bottom = rc.top + format.videoHeight / 2;
					displayRect = false;
					digitalZoom = selbeVioDev.isSuccessed(uvsDev.PreviewSetRect(null, rc, 0));
				}
			}
		}
	}
	
	private void previewFreeze()
	{
		if (uvsDev != null)
		{
			// Reads the current freeze status and passes true when it is 0 and false otherwise, so
			// each click flips the state.
			IntByReference status = new IntByReference();
			if (selbeVioDev.isSuccessed(uvsDev.PreviewIsFreeze(status)))
			{
				uvsDev.PreviewFreeze(status.getValue() == 0);
			}
		}
	}
	
	private void previewRect()
	{
		if (uvsDev != null)
		{
			if (displayRect)
			{
				uvsDev.PreviewSetRect(null, null, 0);
				displayRect = false;
				digitalZoom = false;
			}
			else
			{
				// Uses the panel's pixel size as the first argument, the display rectangle. For
				// example, an 800x500 panel gives left 200, top 125, right 600, bottom 375.
				int width = displayPanel.getWidth(), height = displayPanel.getHeight();
				WinDef.RECT rc = new WinDef.RECT();
				rc.left = width / 4;
				rc.top = height / 4;
				rc.right = rc.left + width / 2;
				rc.bottom = rc.top + height / 2;
				// Setting this rectangle clears the zoom rectangle, so the zoom flag drops before
				// the call.
				digitalZoom = false;
				displayRect = selbeVioDev.isSuccessed(uvsDev.PreviewSetRect(rc, null, 0));
			}
		}
	}
	
	private void devStart()
	{
		if (uvsDev != null)
		{
			// The same video index with an open device means nothing to do; any other index closes
			// the current device first.
			if (videoIndex == videoInComboBox.getSelectedIndex())
			{
				return;
			}
			devStop();
		}

		// The audio capture index is read when a device opens; that combo box has no listener of
		// its own.
		int audioIndex = audioInComboBox.getSelectedIndex();
		videoIndex = videoInComboBox.getSelectedIndex();
		if (videoIndex >= 0)
		{
			IntByReference r = new IntByReference();
			// r is an out parameter that receives the open status.
			uvsDev = new selbeVioDev(videoIndex, audioIndex, r);
			if (selbeVioDev.isSuccessed(r.getValue()))
			{
				audioIndex = audioOutComboBox.getSelectedIndex();
				if (audioIndex >= 0)
				{
					// device type 2: audio renderer
					uvsDev.SetAudioDevice(2, audioIndex);
				}
				// The graph runs first, then the preview starts and the sliders are loaded from
				// the device.
				uvsDev.Run();
				videoPreview();
				videoEffect();
			}
			else
			{
				// A device that failed to open is not kept, so the buttons leave it alone and the
				// next selection tries again.
				uvsDev = null;
			}
		}
	}

	private void devStop()
	{
		if (uvsDev != null)
		{
			uvsDev.Stop();
			uvsDev.Close();
			uvsDev = null;
		}
		// Resets the preview and crop flags so the next device starts without a stale preview or
		// rectangle state.
		previewStart = false;
		digitalZoom = false;
		displayRect = false;
	}

	private void sampleRun()
	{
		// video effect indices: brightness, contrast, hue, saturation, sharpness, gamma
		effectMap = new HashMap<JSlider, Integer>();
		effectMap.put(brightnessSlider, 0);
		effectMap.put(contrastSlider, 1);
		effectMap.put(hueSlider, 2);
		effectMap.put(saturationSlider, 3);
		effectMap.put(sharpnessSlider, 4);
		effectMap.put(gammaSlider, 5);
		

		selbeVioSDK.INSTANCE.uvs_media_init(0);		
		
		// num carries the array capacity, 16, into each enumeration and comes back holding the
		// number of devices found.
		IntByReference num = new IntByReference(16);
		// JNA toArray lays out 16 DevInfo structures in contiguous memory for the native call to
		// fill.
		selbeVioSDK.DevInfo[] info = (selbeVioSDK.DevInfo[])(new selbeVioSDK.DevInfo().toArray(num.getValue()));
		
		// device type 1: audio capture
		int r = selbeVioSDK.INSTANCE.uvs_enum_device(1, info, num);
        if (selbeVioDev.isSuccessed(r))
        {
	        for (int i = 0; i < num.getValue(); i++)
	        {
	        	audioInComboBox.addItem(new String(info[i].szFriendlyDevName));
	        }
        }

        // device type 2: audio renderer
        num.setValue(info.length);
        r = selbeVioSDK.INSTANCE.uvs_enum_device(2, info, num);
        if (selbeVioDev.isSuccessed(r))
        {
	        for (int i = 0; i < num.getValue(); i++)
	        {
	        	audioOutComboBox.addItem(new String(info[i].szFriendlyDevName));
	        }
        }
        
        // device type 0: video capture
        num.setValue(info.length);
        r = selbeVioSDK.INSTANCE.uvs_enum_device(0, info, num);
        if (selbeVioDev.isSuccessed(r))
        {
	        for (int i = 0; i < num.getValue(); i++)
	        {
	        	videoInComboBox.addItem(new String(info[i].szFriendlyDevName));
	        }
	        // Adding the first item already selects index 0 and triggers devStart through the
	        // listener; this explicit selection then causes no change.
	        if (videoInComboBox.getItemCount() > 0)
	        {
	        	videoInComboBox.setSelectedIndex(0);
	        }
        }

		// Opens index 0 when the listener has not already done so; if no video device was found
		// the index is -1 and nothing opens.
		devStart();
	}

	private void sampleStop()
	{
		// The device is stopped and closed before uvs_media_exit shuts down the SDK.
		devStop();
		selbeVioSDK.INSTANCE.uvs_media_exit();
	}
}
