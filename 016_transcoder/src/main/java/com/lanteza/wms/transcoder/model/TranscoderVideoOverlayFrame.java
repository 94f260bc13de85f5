package com.lanteza.wms.transcoder.model;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An overlay image drawn over the video at a layer (index): its image file, place, size, alignment and
 * opacity (percent). loadImage reads the file into the native frame, scaled to width and height where they
 * are set, with the opacity applied to the alpha channel.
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

	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	private String loadedPath = null;

	public void loadImage(IApplicationInstance appInstance)
	{
		if (imagePath == null)
			return;

		String path = SystemUtils.expandEnvironmentVariables(imagePath);
		File file = new File(path);
		if (!file.isAbsolute() && appInstance != null)
			file = new File(appInstance.getStreamStoragePath(), path);

		if (videoFrame.a() && file.getPath().equals(loadedPath))
			return;

		try
		{
			BufferedImage image = ImageIO.read(file);
			if (image == null)
			{
				WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).warn(file.getPath());
				return;
			}

			int imageWidth = width > 0 ? width : image.getWidth();
			int imageHeight = height > 0 ? height : image.getHeight();
			if (imageWidth != image.getWidth() || imageHeight != image.getHeight())
			{
				BufferedImage scaled = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = scaled.createGraphics();
				graphics.drawImage(image, 0, 0, imageWidth, imageHeight, null);
				graphics.dispose();
				image = scaled;
			}

			int opacityPercent = Math.max(0, Math.min(100, opacity));
			int[] pixels = image.getRGB(0, 0, imageWidth, imageHeight, null, 0, imageWidth);
			byte[] bytes = new byte[pixels.length << 2];
			for (int i = 0; i < pixels.length; i++)
			{
				int argb = pixels[i];
				bytes[(i << 2) + 0] = (byte)(argb & 0xFF);
				bytes[(i << 2) + 1] = (byte)((argb >> 8) & 0xFF);
				bytes[(i << 2) + 2] = (byte)((argb >> 16) & 0xFF);
				bytes[(i << 2) + 3] = (byte)((((argb >>> 24) & 0xFF) * opacityPercent) / 100);
			}

			videoFrame.width = imageWidth;
			videoFrame.height = imageHeight;
			videoFrame.bytes = bytes;
			loadedPath = file.getPath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error(file.getPath() + ": " + e.toString());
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

	public int getAlign()
	{
		return align;
	}

	public void setAlign(int align)
	{
		this.align = align;
	}
}
