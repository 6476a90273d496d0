/*
 * Exercises ImageUtils on solid-color images written to a temporary directory: thumbnails,
 * cropping, composites of several sources, and finding a file's format from its contents. Sizes
 * are read back through ImageUtils.getImageHeightOrWidth, and colors through ImageIO pixel reads.
 */
package com.talvefen.base.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageUtilsTest {

	private static File dir;
	private static String landscape;
	private static String portrait;

	/**
	 * The color is a packed RGB int; with TYPE_INT_RGB the image has no alpha channel.
	 */
	private static String image(String name, int width, int height, String format, int color) throws Exception {
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(color));
		graphics.fillRect(0, 0, width, height);
		ImageIO.write(image, format, file);
		return file.getPath();
	}

	private static String out(String name) {
		return new File(dir, name).getPath();
	}

	private static void assertSize(int width, int height, String path) {
		// The flag picks width when false and height when true.
		assertEquals(width, ImageUtils.getImageHeightOrWidth(path, false));
		assertEquals(height, ImageUtils.getImageHeightOrWidth(path, true));
	}

	@BeforeClass
	public static void makeImages() throws Exception {
		// A fresh temporary directory is made once for the whole class.
		dir = Files.createTempDirectory("images").toFile();
		landscape = image("landscape.png", 300, 200, "png", 0);
		portrait = image("portrait.png", 200, 300, "png", 0);
	}

	@Test
	public void thumbnails() throws Exception {
		// Keeping the ratio, 300x200 fitted into 100x100 is 100 wide and 200*100/300 = 66.7,
		// rounded to 67, high.
		ImageUtils.createThumbnail(landscape, out("kept.png"), 100, 100, true, false, null);
		assertSize(100, 67, out("kept.png"));
		// With the second flag also true the ratio is dropped and the output is exactly 100x100.
		ImageUtils.createThumbnail(landscape, out("forced.png"), 100, 100, true, true, null);
		assertSize(100, 100, out("forced.png"));
		// With both flags false the output has exactly the asked size, for a landscape and a
		// portrait source alike.
		ImageUtils.createThumbnail(landscape, out("cropped-landscape.png"), 120, 90, false, false, "north");
		assertSize(120, 90, out("cropped-landscape.png"));
		ImageUtils.createThumbnail(portrait, out("cropped-portrait.png"), 90, 120, false, false, null);
		assertSize(90, 120, out("cropped-portrait.png"));
	}

	@Test
	public void cutFromCorners() throws Exception {
		// The corners (10,20) and (110,70) give a 100 by 50 cut.
		ImageUtils.cutImage(landscape, out("cut.png"), 10, 20, 110, 70);
		assertSize(100, 50, out("cut.png"));
	}

	private static int[] pixels(String path, int... points) throws Exception {
		BufferedImage image = ImageIO.read(new File(path));
		// points are x,y pairs, so n numbers give n/2 pixels.
		int[] pixels = new int[points.length / 2];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = image.getRGB(points[2 * i], points[2 * i + 1]);
		}
		return pixels;
	}

	@Test
	public void composites() throws Exception {
		// each source fills one 80x60 cell of the double-size canvas, which is then halved
		List<String> sources = new ArrayList<String>();
		// Alpha is FF in each, since getRGB returns opaque pixels with the alpha byte set.
		int[] colors = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF };
		for (int color : colors) {
			sources.add(image("source" + sources.size() + ".png", 80, 60, "png", color));
		}
		ImageUtils.compositePic(sources.subList(0, 1), out("one.png"), 80, 60);
		// A single source produces no output file.
		assertFalse(new File(out("one.png")).exists());

		ImageUtils.compositePic(sources.subList(0, 2), out("two.png"), 80, 60);
		assertSize(80, 60, out("two.png"));
		// With two sources the top strip reads 0 and the two images sit side by side across the
		// middle.
		assertArrayEquals(new int[] { 0, colors[0], colors[1] }, pixels(out("two.png"), 20, 5, 20, 30, 60, 30));
		ImageUtils.compositePic(sources.subList(0, 3), out("three.png"), 80, 60);
		// With three, the first is centered on top and the other two fill the bottom half.
		assertArrayEquals(new int[] { 0, colors[0], colors[1], colors[2] }, pixels(out("three.png"), 5, 5, 40, 15, 20, 45, 60, 45));
		ImageUtils.compositePic(sources, out("four.png"), 80, 60);
		// With four, each source fills one quadrant in order: top left, top right, bottom left,
		// bottom right.
		assertArrayEquals(colors, pixels(out("four.png"), 20, 15, 60, 15, 20, 45, 60, 45));
		// a missing source fails the call instead of leaving no output unnoticed
		assertThrows(Exception.class, () -> ImageUtils.compositePic(List.of(out("missing.png"), sources.get(0)), out("failed.png"), 80, 60));
	}

	@Test
	public void typesFromHeaders() throws Exception {
		for (String format : new String[] { "png", "jpg", "gif", "bmp" }) {
			String path = image("type." + format, 4, 4, format, 0);
			assertTrue(ImageUtils.isImage(new File(path)));
			assertEquals(format, ImageUtils.getImageType(path));
			// The format is found both from a path and from raw bytes.
			assertEquals(format, ImageUtils.getImageType(Files.readAllBytes(new File(path).toPath())));
		}
		File text = new File(dir, "text.png");
		// A text file named .png is not taken as an image, so detection goes by content, not the
		// name.
		Files.writeString(text.toPath(), "not an image at all");
		assertFalse(ImageUtils.isImage(text));
		assertNull(ImageUtils.getImageType(text.getPath()));
		assertFalse(ImageUtils.isImage(new File(out("missing.png"))));
		assertNull(ImageUtils.getImageType(out("missing.png")));
		// A missing file reads as size 0 instead of throwing.
		assertEquals(0, ImageUtils.getImageHeightOrWidth(out("missing.png"), true));
	}
}
