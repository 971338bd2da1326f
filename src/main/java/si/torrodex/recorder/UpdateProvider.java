/*
 * Shares downloaded update APKs read-only from the app-update folder in the cache directory. It
 * answers name and size queries and rejects all writes.
 */
package si.torrodex.recorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UpdateProvider extends ContentProvider{
 /**
  * The URI path must be a single segment shaped like release-<digits>-<12 hex>.apk. After
  * canonicalizing, the file must sit directly in the directory and be a regular file. Any mismatch
  * throws FileNotFoundException.
  */
 private File target(Uri uri)throws IOException{String name=uri.getLastPathSegment();if(name==null||!("/"+name).equals(uri.getPath())||!name.matches("release-[0-9]+-[a-f0-9]{12}\\.apk"))throw new FileNotFoundException();File directory=new File(getContext().getCacheDir(),"app-update").getCanonicalFile();File file=new File(directory,name).getCanonicalFile();if(!file.getParentFile().equals(directory)||!file.isFile())throw new FileNotFoundException();return file;}
 /**
  * Only mode "r" is served; every other mode fails.
  */
 @Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{if(!"r".equals(mode))throw new FileNotFoundException("只读更新包");try{return ParcelFileDescriptor.open(target(uri),ParcelFileDescriptor.MODE_READ_ONLY);}catch(IOException e){throw new FileNotFoundException();}}
 @Override public String getType(Uri uri){return "application/vnd.android.package-archive";}
 /**
  * Ignores projection, selection and sort, and returns one row with name and length. It returns
  * null when target rejects the URI.
  */
 @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort){try{File file=target(uri);MatrixCursor cursor=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE});cursor.addRow(new Object[]{file.getName(),file.length()});return cursor;}catch(Exception e){return null;}}
 @Override public int delete(Uri uri,String selection,String[] args){throw new UnsupportedOperationException();}@Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}@Override public int update(Uri uri,ContentValues values,String selection,String[] args){throw new UnsupportedOperationException();}@Override public boolean onCreate(){return true;}
}
