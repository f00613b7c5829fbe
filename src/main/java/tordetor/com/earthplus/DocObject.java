/*
 * Keeps one document's text and an optional marker bitmap, stored as two private app files that
 * share a base name and differ only by extension. The no-argument constructor picks a free
 * numbered name, and the other constructor takes the base name it is given. saveDocument writes
 * the text on the calling thread and writes the bitmap, when present, on a separate thread that it
 * does not wait for. loadDocument reads both files back. Read and write exceptions are caught and
 * ignored.
 */
package tordetor.com.earthplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("WeakerAccess")
class DocObject
{
	public String docContent;

	public Bitmap markerImage;

	public final static String FILE_EXTENSION = ".epp";

	public final static String IMAGE_EXTENSION = ".png";

	/**
	 * The base name plus FILE_EXTENSION; getDocName recovers the base name from it.
	 */
	private final String docFileName;

	private final String imageFileName;

	public DocObject()
	{
		// The first number that no placemark has yet, so a new document never takes the name, and
		// the files, of another.
		int number = 1;
		while (LayerModel.getInstance().getMarker("Document" + number) != null) number++;
		String docName = "Document" + number;
		docFileName = docName + FILE_EXTENSION;
		imageFileName = docName + IMAGE_EXTENSION;
		docContent = "";
	}

	public DocObject(String fileName)
	{
		docFileName = fileName + FILE_EXTENSION;
		imageFileName = fileName + IMAGE_EXTENSION;
		docContent = "";
	}

	public String getDocName()
	{
		// Cuts at the extension, so "Document3.epp" gives "Document3".
		int extIndex = docFileName.indexOf(FILE_EXTENSION);
		return docFileName.substring(0, extIndex);
	}

	public void saveDocument(final Context context)
	{
		if (markerImage != null)
		{
			// The PNG is written on its own thread and never joined, so the image file may still
			// be in progress when saveDocument returns.
			new Thread(() ->
				{
					try
					{
						try (FileOutputStream fileStream = context.openFileOutput(imageFileName, Context.MODE_PRIVATE))
						{
							BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream, 8192);
							// PNG is lossless, so the quality argument of 100 has no effect on the
							// output.
							markerImage.compress(Bitmap.CompressFormat.PNG, 100, bufferedStream);
							bufferedStream.flush();
							bufferedStream.close();
						}
					}
					catch (Exception ignored) { }

			}).start();
		}

		// MODE_PRIVATE replaces any earlier file of this name, and UTF-8 matches the charset
		// loadDocument reads with.
		try (FileOutputStream outputStream = context.openFileOutput(docFileName, Context.MODE_PRIVATE))
		{
			IOUtils.write(docContent, outputStream, "UTF-8");
		}
		catch (Exception ignored) { }
	}

	public void loadDocument(final Context context)
	{
		// markerImage is read on this thread while the text is read below; both are done when
		// loadDocument returns.
		Thread imageReader = new Thread(() ->
			{
				try
				{
					try (FileInputStream fileStream = context.openFileInput(imageFileName))
					{
						BufferedInputStream bufferedStream = new BufferedInputStream(fileStream, 8192);
						// A missing file throws before this assignment and leaves markerImage
						// unchanged, while undecodable data sets it to null.
						markerImage = BitmapFactory.decodeStream(bufferedStream);
						bufferedStream.close();
					}
				}
				catch (Exception ignored) { }

		});
		imageReader.start();

		try (FileInputStream inputStream = context.openFileInput(docFileName))
		{
			docContent = IOUtils.toString(inputStream, "UTF-8");
		}
		catch (Exception ignored) { }

		try
		{
			// If this thread is interrupted, loadDocument can return before the image read is
			// done.
			imageReader.join();
		}
		catch (InterruptedException ignored) { }
	}
}
