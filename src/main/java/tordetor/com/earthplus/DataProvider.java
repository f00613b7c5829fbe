package tordetor.com.earthplus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets other apps read the shared screenshot: CONTENT_URI plus a file name opens that file from
 * the app files directory, read-only, as a PNG.
 */
public class DataProvider extends ContentProvider
{
    /**
     * Ends in "/" because shareScreen appends the file name to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://tordetor.com.earthplus.provider/");

    @Override
    public boolean onCreate()
    {
        // Returning true reports the provider as ready; it has no state to set up.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException
    {
        // The file that shareScreen named in the files directory; the mode asked for is ignored
        // and the file is always opened read-only.
        File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(@NonNull Uri uri)
    {
        // Every URI gets the same type, because only PNG screenshots are served.
        return "image/png";
    }

    /**
     * Only reading files is offered. Query and insert return null, and delete and update report no
     * rows changed.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
