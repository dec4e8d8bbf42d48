package nils.slideshow5000;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The user's pictures for a test class: solid PNGs in album folders, which the host scans into the
 * media store before each app start.
 */
class Pictures
{
	static File NewFolder() throws IOException
	{
		File folder = Files.createTempDirectory("pictures").toFile();
		System.setProperty(Slideshow5000Host.PICTURES_PROPERTY, folder.getPath());
		return folder;
	}

	/** The name that the user gave the file; the media store's copy adds a number to it. */
	static String Name(String path)
	{
		return new File(path).getName().replaceAll("^(.*?)--?[0-9]+(\\.[a-z]+)$", "$1$2");
	}

	static File Write(File folder, String album, String name, int width, int height) throws IOException
	{
		File file = new File(new File(folder, album), name);
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(name.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, width, height);
		ImageIO.write(image, "png", file);
		return file;
	}
}
