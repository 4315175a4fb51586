/*
 * Makes resized copies of uploaded images. UploadEntity.getModule tells whether an entity_field
 * key gets copies and at which sizes. resizeAndWrite draws the image at one size and writes it in
 * the format named by the target file's extension.
 */
package com.calvodex.servicedesk.common;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Images uploaded into image fields: the fields whose uploads get resized copies, and the resizing.
 */
public class ImageUtil
{
	private static final ImageUtil INSTANCE = new ImageUtil();

	/**
	 * An image field ("<entity>_<field>") whose uploads are also kept in the listed sizes, each
	 * written next to the original as name_WxH.ext.
	 */
	public enum UploadEntity
	{
		USER_PHOTO("user_photo", new Dimension(40, 40), new Dimension(100, 100));

		private final String module;
		public final Dimension[] dimensions;

		UploadEntity(String module, Dimension... dimensions)
		{
			this.module = module;
			this.dimensions = dimensions;
		}

		/** The upload entity of the "<entity>_<field>" key, or null when its uploads are not resized. */
		public static UploadEntity getModule(String module)
		{
			// This is a linear scan over the constants. Keys are compared case-sensitively, and
			// only "user_photo" has a constant.
			for (UploadEntity uploadEntity : values())
			{
				if (uploadEntity.module.equals(module))
				{
					return uploadEntity;
				}
			}
			return null;
		}
	}

	public static ImageUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Writes the image scaled to width x height into the file, in the format its extension names.
	 */
	public void resizeAndWrite(BufferedImage image, int width, int height, String filePath) throws IOException
	{
		if (image == null)
		{
			throw new IOException("Not a readable image: " + filePath);
		}
		// The text after the last dot names the ImageIO format, so "photo_40x40.PNG" is written as
		// png. A path without a dot passes the whole path as the format name.
		String format = filePath.substring(filePath.lastIndexOf('.') + 1).toLowerCase();
		// JPEG has no alpha channel, so jpg and jpeg targets are drawn in RGB even when the source
		// has alpha. Other formats keep the transparency.
		boolean alpha = image.getColorModel().hasAlpha() && !"jpg".equals(format) && !"jpeg".equals(format);
		// Scaling ignores the aspect ratio: a 200x100 image drawn at 40x40 is squeezed
		// horizontally.
		BufferedImage resized = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = resized.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		// dispose releases the graphics context once drawing is finished.
		graphics.dispose();
		// ImageIO.write returns false when no writer handles the format. That result becomes an
		// IOException, so callers never mistake a miss for a written file.
		if (!ImageIO.write(resized, format, new File(filePath)))
		{
			throw new IOException("No image writer for " + format);
		}
	}
}
