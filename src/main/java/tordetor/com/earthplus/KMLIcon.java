/*
 * Reads the href text under an Icon element and loads the image it names into a Bitmap. Text
 * containing "http" is fetched over HTTP, following one redirect hop. Other text is read as a file
 * under rezPath, and is skipped when rezPath is null. Every failure is swallowed, leaving image,
 * and possibly href, null. The finally block closes the stream, disconnects, and puts the cursor
 * back on the Icon element.
 */
package tordetor.com.earthplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class KMLIcon {
	public String href;
	public Bitmap image;
	
	public KMLIcon(VTDNav iconNav, String rezPath) {
    InputStream input = null;
		HttpURLConnection ucon = null;
		boolean onHref = false;

		try {
			if (iconNav.toElement(VTDNav.FIRST_CHILD, "href")) {
				// Records that the cursor moved down to href, so the finally block moves it back
				// up only in that case.
				onHref = true;
				int textInd = iconNav.getText();
				if (textInd != -1)  {
					String hrefStr = iconNav.toNormalizedString(textInd);
					if (hrefStr.contains("http")) {
						href = hrefStr;
						URL myFileUrl = new URL(href);
						ucon = (HttpURLConnection) myFileUrl.openConnection();
						// Timeouts are in milliseconds: 5 seconds to connect and 10 seconds
						// between reads.
						ucon.setConnectTimeout(5000);
						ucon.setReadTimeout(10000);
						int currentResponse = ucon.getResponseCode();
						if (currentResponse != HttpURLConnection.HTTP_OK && (currentResponse == HttpURLConnection.HTTP_MOVED_TEMP
								|| currentResponse == HttpURLConnection.HTTP_MOVED_PERM
								|| currentResponse == HttpURLConnection.HTTP_SEE_OTHER)) {
							// Follow a 301/302/303 redirect once
							String redirect = ucon.getHeaderField("Location");
							ucon.disconnect();
							myFileUrl = new URL(redirect);
							ucon = (HttpURLConnection) myFileUrl.openConnection();
						}

						input = ucon.getInputStream();

						// BitmapFactory returns null for data it cannot decode, so image can stay
						// null even after a 200 response.
						image = BitmapFactory.decodeStream(input);
					}
					else if (rezPath != null) {
						// The href is resolved against rezPath; for example, rezPath "/data/x" and
						// text "icons/a.png" give "/data/x/icons/a.png".
						href = rezPath + "/" + hrefStr;
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						image = BitmapFactory.decodeFile(href, options);
					}
				}
			}
		} catch (Exception ignore) {
		}
    finally {
      if (input != null) {
        try {
          input.close();
        }
        catch(Exception ignore) {}
      }

      if(ucon != null) {
        ucon.disconnect();
      }

      // Returns the cursor to the Icon element, whether or not the text was present or the image
      // could be had.
      if (onHref) {
        try {
          iconNav.toElement(VTDNav.PARENT);
        }
        catch(Exception ignore) {}
      }
    }
	}
}
