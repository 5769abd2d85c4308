/*
 * Moves files from the app's assets into its private files directory, and keeps scan results on
 * external storage. Assets are copied recursively, and files already present are skipped. Under
 * com.mellemex.reader on external storage, the offline folder holds PNG pictures named by guid and
 * the online folder holds serialized User objects named by id. getHistory lists the file names of
 * both folders. Each external-storage method first checks that storage is mounted, and it returns
 * false or null when storage is not mounted or an I/O step fails; the asset copiers throw
 * IOException instead.
 */
package com.mellemex.cloud.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
	private static final String TAG = "FileUtils";

	public static void copyAssetDirToFiles(Context context, String dirname)
			throws IOException {
		// mkdir creates only the last level; on a nested call the parent already exists because
		// the outer call created it first.
		File dir = new File(context.getFilesDir() + "/" + dirname);

		if (!dir.exists()) {
			dir.mkdir();
		}
		AssetManager assetManager = context.getAssets();
		
		for (String nextPath : assetManager.list(dirname)) {
			String srcPath = dirname + '/' + nextPath;

			Log.e(TAG, "src Path" + srcPath);
			String[] grandChildren = assetManager.list(srcPath);
			// AssetManager.list returns an empty array for a plain file, so such entries are
			// copied and the others are walked recursively.
			if (grandChildren.length == 0) {
				copyAssetFileToFiles(context, srcPath);
			} else {
				copyAssetDirToFiles(context, srcPath);
			}
		}
	}

	public static void copyAssetFileToFiles(Context context, String filename)
			throws IOException {

		File of = new File(context.getFilesDir() + "/" + filename);
		// An existing file is never overwritten, so a changed asset does not replace an earlier
		// copy.
		if (of.exists()) {
			return;
		}
		Log.e(TAG, "dst Path" + of.getAbsolutePath());

		of.createNewFile();

		try (FileOutputStream os = new FileOutputStream(of);
				InputStream is = context.getAssets().open(filename)) {
			// The whole asset is read into one buffer sized from available().
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			os.write(buffer);

			os.close();
		}
	}

	/**
	 * Writes <external storage>/com.mellemex.reader/offline/<guid>.png; false if storage is not
	 * mounted or writing fails.
	 */
	public static boolean savePicture(String guid, Bitmap bitmap) {
		boolean ret = true;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String sdCardpath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String dirPath = sdCardpath + "/" + "com.mellemex.reader";
			File dir = new File(dirPath);
			// The mkdir results are ignored; a directory that already exists is fine.
			dir.mkdir();
			String ofdirPath = dirPath + "/" + "offline";
			File ofdir = new File(ofdirPath);
			ofdir.mkdir();

			// Saving again with the same guid replaces the earlier picture.
			File pic = new File(ofdir + "/" + guid + ".png");

			try (FileOutputStream fos = new FileOutputStream(pic)) {
				pic.createNewFile();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	public static Bitmap getBitmap(String filename) {
		Bitmap bitmap = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String filepath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/";
			filepath += "com.mellemex.reader";
			filepath += "/";
			filepath += "offline";
			filepath += "/";
			filepath += filename;
			try {
				// decodeFile returns null for a missing or undecodable file, so the caller sees
				// null either way.
				bitmap = BitmapFactory.decodeFile(filepath);
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
		}
		return bitmap;
	}

	public static boolean SaveUser(User user) {
		boolean ret = true;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String sdCardpath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String dirPath = sdCardpath + "/" + "com.mellemex.reader";
			File dir = new File(dirPath);
			dir.mkdir();
			String ondirPath = dirPath + "/" + "online";
			File ondir = new File(ondirPath);
			ondir.mkdir();

			// The file is named by the user's id, so a later save of the same id replaces the
			// earlier record.
			File userInfo = new File(ondir + "/" + user.id);
			try (FileOutputStream fos = new FileOutputStream(userInfo)) {
				userInfo.createNewFile();
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(user);
				oos.flush();
				oos.close();
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	public static User getUser(String filename) {
		User user = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String filepath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/";
			filepath += "com.mellemex.reader";
			filepath += "/";
			filepath += "online";
			filepath += "/";
			filepath += filename;
			File file = new File(filepath);
			try (FileInputStream fis = new FileInputStream(file)) {
				// resolveClass admits only User and byte arrays, which User's headImg field needs;
				// any other class in the stream throws InvalidClassException, which the catch
				// below turns into null.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!User.class.getName().equals(name)
								&& !"[B".equals(name)) {
							throw new InvalidClassException(name,
									"unexpected class in user file");
						}
						return super.resolveClass(desc);
					}
				};
				user = (User) ois.readObject();
				ois.close();
			} catch (Exception e) {
				e.printStackTrace();
				user = null;
			}
		}
		return user;
	}

	public static List<String> getHistory() {
		List<String> lists = null;
		List<String> onLists = FileUtils.getHistory(true);
		List<String> ofLists = FileUtils.getHistory(false);

		// The result is null only when both folder listings are null; otherwise online names come
		// first, then offline names.
		if (onLists != null || ofLists != null) {
			lists = new ArrayList<String>();
		}
		if (onLists != null)
			lists.addAll(onLists);

		if (ofLists != null)
			lists.addAll(ofLists);

		return lists;
	}

	public static List<String> getHistory(boolean online) {
		List<String> lists = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				String sdCardpath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				String dirPath = sdCardpath + "/" + "com.mellemex.reader";
				File dir = new File(dirPath);
				dir.mkdir();
				String filedirPath = null;
				if (online) {
					filedirPath = dirPath + "/" + "online";
				} else {
					filedirPath = dirPath + "/" + "offline";
				}
				File filedir = new File(filedirPath);
				filedir.mkdir();

				String[] Files = filedir.list();
				// Arrays.asList gives a fixed-size list backed by the array.
				lists = Arrays.asList(Files);
			} catch (Exception e) {
				e.printStackTrace();
				lists = null;
			}
		}
		return lists;
	}
}
