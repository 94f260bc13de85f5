/*
 * Holds one overlay's layer, placement and opacity settings together with its pixel image for the
 * native side. The setters only store values. loadImage must be called after setImagePath: it
 * resolves the path, decodes the file with ImageIO, and repacks each ARGB pixel into four bytes on
 * the native frame that getVideoFrame returns.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An overlay image drawn over the video at a layer (index), with the place, size, alignment and opacity that
 * its template gives. loadImage reads the image file (a relative path against the application's content
 * folder) into the native frame.
 */
public class TranscoderVideoOverlayFrame
{
	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	private int opacity = 100;
	private int x = 0;
	private int y = 0;
	private int width = -1;
	private int height = -1;
	private int align = 0;

	/**
	 * Created with the object, so getVideoFrame never returns null, but this class fills its
	 * width, height and bytes only in loadImage.
	 */
	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
			File file = new File(imagePath);
			// An absolute path is used as it is; only a relative one is joined to the instance's
			// stream storage path.
			if (!file.isAbsolute())
				file = new File(appInstance.getStreamStoragePath(), imagePath);

			BufferedImage image = ImageIO.read(file);
			// With scansize equal to the width, getRGB returns one packed default-ARGB int per
			// pixel, row after row, starting at the top left.
			int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
			// Four bytes per pixel; the shift multiplies by 4, so a 100x50 image gives 5000 pixels
			// and 20000 bytes.
			byte[] bytes = new byte[pixels.length << 2];
			for (int i = 0; i < pixels.length; i++)
			{
				// Lowest byte first: the pixel 0x80FF4020 becomes 0x20, 0x40, 0xFF, 0x80, that is
				// blue, green, red, alpha.
				bytes[(i << 2) + 0] = (byte)pixels[i];
				bytes[(i << 2) + 1] = (byte)(pixels[i] >> 8);
				bytes[(i << 2) + 2] = (byte)(pixels[i] >> 16);
				bytes[(i << 2) + 3] = (byte)(pixels[i] >> 24);
			}

			// The frame is written only after the whole conversion succeeds, so a failed load
			// leaves any image loaded earlier in place.
			videoFrame.width = image.getWidth();
			videoFrame.height = image.getHeight();
			videoFrame.bytes = bytes;
		}
		catch (Exception e)
		{
			// Every failure ends here and is only logged, so the caller gets no signal. Examples
			// are a null path, a missing file, or a format ImageIO can't read (read returns null,
			// then getWidth throws).
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error(e.toString());
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setAlign(int align)
	{
		this.align = align;
	}
}
