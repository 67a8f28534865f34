package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the host's media provider (authority "media"), which Robolectric does not serve:
 * one SQLite table of images for content://media/external/images/media and
 * content://media/internal/images/media (a trailing /ID selects one row). Each change notifies
 * the observers of the URI. The tests and the start runner register it with
 * Robolectric.setupContentProvider(MediaProviderStandIn.class, "media").
 */
public class MediaProviderStandIn extends ContentProvider
{
  private SQLiteDatabase db;

  @Override
  public boolean onCreate()
  {
    db = SQLiteDatabase.create(null);
    db.execSQL("create table images (_id integer primary key autoincrement, volume text, _data text,"
        + " mime_type text, date_added integer, title text)");
    return true;
  }

  /** Volume (external, internal) from the URI, and the row id when the URI names one. */
  private String where(Uri uri, String selection, List<String> args)
  {
    List<String> path = uri.getPathSegments();
    String where = "volume = ?";
    args.add(0, path.get(0));
    if (path.size() > 3)
    {
      where += " and _id = ?";
      args.add(1, path.get(3));
    }
    return selection == null ? where : where + " and (" + selection + ")";
  }

  private static List<String> list(String[] args)
  {
    List<String> list = new java.util.ArrayList<String>();
    if (args != null)
    {
      java.util.Collections.addAll(list, args);
    }
    return list;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder)
  {
    List<String> args = list(selectionArgs);
    String where = where(uri, selection, args);
    Cursor cursor = db.query("images", projection, where, args.toArray(new String[0]), null, null,
        sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    ContentValues row = new ContentValues(values);
    row.put("volume", uri.getPathSegments().get(0));
    if (!row.containsKey("date_added"))
    {
      row.put("date_added", System.currentTimeMillis() / 1000);
    }
    if (!row.containsKey("_data"))
    {
      // As the platform's provider does, a row inserted without a file gets a file name of its own.
      row.put("_data", "/sdcard/DCIM/Camera/" + System.currentTimeMillis() + ".jpg");
    }
    Uri inserted = ContentUris.withAppendedId(uri, db.insert("images", null, row));
    // As the platform's provider of the code's time does, the insert is reported on the collection.
    getContext().getContentResolver().notifyChange(uri, null);
    return inserted;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    List<String> args = list(selectionArgs);
    int n = db.update("images", values, where(uri, selection, args), args.toArray(new String[0]));
    getContext().getContentResolver().notifyChange(uri, null);
    return n;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    List<String> args = list(selectionArgs);
    int n = db.delete("images", where(uri, selection, args), args.toArray(new String[0]));
    getContext().getContentResolver().notifyChange(uri, null);
    return n;
  }

  @Override
  public String getType(Uri uri)
  {
    return uri.getPathSegments().size() > 3 ? "vnd.android.cursor.item/image" : "vnd.android.cursor.dir/image";
  }
}
