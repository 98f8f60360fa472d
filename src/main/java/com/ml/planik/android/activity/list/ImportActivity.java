/*
 * Imports a saved plan, image files, or both from a content URI or a file path carried by the
 * launching intent, once the import permission is held. startImport takes the input off the intent
 * and starts ImportTask in the background. The task opens the stream and passes it to
 * readProjectData, which picks a format from the first bytes and returns the model text. That text
 * is stored through PlanStore as a new plan. When the task ends, the activity opens the plan or
 * the project list, or reports an error, and then finishes.
 */
package com.ml.planik.android.activity.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64OutputStream;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.core.StreamUtils;
import app.command.PlanParser;
import app.floorplan.edge.ImageCache;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Plan;

import com.ml.planik.android.PlanikApplication;
import com.ml.planik.android.Permissions;
import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.logic.houseplancreator.R;

/**
 * Imports a project or images from a content URI or a file passed in the intent.
 *
 */
public class ImportActivity extends Activity {
	/**
	 * Set in startImport before the task starts, and updated by onProgressUpdate on a 0 to 100
	 * scale.
	 */
	private ProgressBar progressBar;

	public class ImportTask extends AsyncTask<Void, Integer, Boolean> {
		private final Uri uri;
		/**
		 * Stays 0 unless importPlan ran, so onPostExecute uses a value above 0 to tell a project
		 * import from an images-only import.
		 */
		private long projectId;
		/**
		 * Set only when importStream catches an exception, otherwise null when passed to
		 * reportCrash.
		 */
		private String stackTrace;
		private String filePath;

		private ImportTask(Uri uri, String filePath) {
			this.uri = uri;
			this.filePath = filePath;
		}

		/**
		 * Closes the stream on every path, including after a failure. Single-element arrays carry
		 * the date and image count back out of the static readProjectData.
		 */
		private boolean importStream(InputStream fin) {
			if (fin == null) {
				return false;
			}
			try {
				final DataInputStream din = new DataInputStream(fin);
				int[] size = new int[1];
				final Date[] modified = new Date[1];
				final String data = readProjectData(ImportActivity.this, din, this, modified, size);
				// Formats without a "modified" entry fall back to the current time.
				if (modified[0] == null) 
					modified[0] = new Date();

				if (data != null) {
					this.projectId = PlanStore.getInstance().initDatabase(ImportActivity.this).importPlan(data, modified[0], new IdGenerator());

					publishProgress(100);

					// A JSON stream with images but no "data" key returns null data with size[0]
					// above 0, which still counts as success.
					return true;
				} else if (size[0] > 0) { // loaded images at least
					return true;
				}
			} catch (Exception e) {
				this.stackTrace = Log.getStackTraceString(e);
				e.printStackTrace();
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		/**
		 * Lets the static readProjectData report progress, since publishProgress is protected in
		 * AsyncTask.
		 */
		private void reportProgress(int progress) {
			publishProgress(progress);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				if(filePath != null) {
					FileInputStream fin = new FileInputStream(filePath);
					return importStream(fin);
				} else {
	             	return importStream(getContentResolver().openInputStream(uri));
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// True with projectId 0 means only images were stored.
			if (result) {
				if (projectId > 0) {
					Toast.makeText(ImportActivity.this, "Project imported sucessfully", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ImportActivity.this, PlanMieszkaniaActivity.class).putExtra("projectId", projectId);
					startActivity(intent);
				} else {
					Toast.makeText(ImportActivity.this, "Images imported sucessfully", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ImportActivity.this, ListActivity.class);
					startActivity(intent);
				}
			} else {
				PlanikApplication.reportCrash(stackTrace, ImportActivity.this);
				Toast.makeText(ImportActivity.this, "Error loading project file", Toast.LENGTH_LONG).show();
			}
			ImportActivity.this.finish();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Values reach 95 during image copying and 100 once the plan is stored.
			progressBar.setProgress(progress[0]);
		}
	}

	/**
	 * Reads data, images from the data input stream.
	 * 
	 * @param din
	 *            input stream to read from
	 * @param task
	 *            task for progress updates
	 * @param modified
	 *            output param - modified date
	 * @param size
	 *            output param - size of the imported project [images count].
	 * @return project data string, or null if something went wrong
	 * @throws java.io.IOException
	 * @throws org.json.JSONException
	 * @throws java.text.ParseException
	 */
	public static String readProjectData(Context ctx, DataInputStream din, ImportTask task, Date[] modified, int[] size) throws IOException, ParseException,
			JSONException {
		// Stays null for the Base64 formats, and non-null selects the JSON branch below.
		StringBuilder data = null;
		// Aliases din so that later reads continue exactly where the header reads stopped.
		InputStream in = din;
		// The first byte selects the format: '{' is plain JSON, 1 is images followed by JSON, and
		// anything else is model data, optionally with an "fpc" header.
		int ch = din.read();
		if (ch == -1) {
			return null; // empty plik
		}
		String[] imgPaths = null; // paths to images used in the stream
		if (ch == '{') { // pure JSON format
			data = new StringBuilder("{");
		} else if (ch == 1) { // images followed by JSON
			data = new StringBuilder();
			// A millisecond timestamp gives a unique temporary prefix, and the images are written
			// as prefix plus index, e.g. prefix0, prefix1.
			String uniq = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date());
			File uniqDir = ImageFiles.getImageDir(ctx, uniq);
			String fileNamePrefix = uniqDir.getAbsolutePath();
			int nImages = din.readInt();
			// Counts outside the range are rejected before the path array is allocated.
			if (nImages > 10000 || nImages < 0)
				return null; // def error
			if (size != null)
				size[0] = nImages;
			imgPaths = new String[nImages];
			for (int i = 0; i < nImages; i++) {
				long imgSize = din.readLong();
				if (imgSize > 100000000 || imgSize < 0)
					return null; // definitely error
				FileOutputStream fos = null;
				try {
					String fileName = fileNamePrefix + i;
					imgPaths[i] = fileName;
					fos = new FileOutputStream(fileName);
					StreamUtils.copy(in, fos, imgSize);
					fos.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Progress scales to 95. With 4 images, integer math gives 23, 47, 71, 95.
				if (task != null)
					task.reportProgress(95 * (i + 1) / nImages);
			}
		}
		if (data != null) {
			// read JSON project description
			final InputStreamReader inputReader = new InputStreamReader(in);
			final BufferedReader reader = new BufferedReader(inputReader);
			String line;
			// readLine drops line breaks, so each line is re-terminated to keep the JSON text
			// unchanged.
			while ((line = reader.readLine()) != null) {
				data.append(line).append("\n");
			}

			final String pdata = data.toString();
			final JSONObject json = new JSONObject(pdata);
			final JSONArray images = json.optJSONArray("images");
			// The i-th name in "images" is paired with the i-th temporary file, so the array must
			// not list more names than the stream held images.
			if (images != null && imgPaths != null) {
				for (int i = 0; i < images.length(); i++) {
					String srcPath = imgPaths[i];
					String imgf = images.getString(i);
					// move from source path to dest path
					File srcFile = new File(srcPath);
					File destFile = ImageFiles.getImageDir(ctx, imgf);
					// A destination whose canonical path lies outside the image storage base is
					// discarded, and its temporary file is deleted.
					if (!isInStorage(ctx, destFile)) {
						srcFile.delete();
						continue;
					}
					// The old image is deleted first so the incoming one takes its place through
					// renameTo.
					if (destFile.exists() && srcFile.exists() && srcFile.canRead()) {
						destFile.delete(); // replace the existing image
					}
					srcFile.renameTo(destFile);
				}
			}
			ImageCache.trimCache();

			// The optional "modified" value is parsed with the pattern yyyyMMddHHmmss, and a bad
			// value throws ParseException.
			final String modifiedString = json.optString("modified", null);
			if (modified != null)
				if (modifiedString != null) {
					modified[0] = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(modifiedString);
				}
			final String modelData = json.optString("data", null);
			return modelData;
		}
		// otherwise the model data is returned Base64 encoded
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Base64OutputStream b64os = new Base64OutputStream(out, android.util.Base64.NO_WRAP);
		int ch1 = din.read();
		if (ch1 == -1) {
			return null; // empty plik
		}
		int ch2 = din.read();
		if (ch2 == -1)
			return null; // empty plik
		// Unless the first three bytes spell "fpc", they belong to the model data and are encoded
		// first.
		boolean newFormat = (ch == 'f') && (ch1 == 'p') && (ch2 == 'c');
		if (newFormat) {
			// The header's next int must be 0, or the stream is rejected.
			if (din.readInt() != 0)
				return null;
			int nImages = din.readInt();
			if (size != null)
				size[0] = nImages;
			for (int i = 0; i < nImages; i++) {
				// Each image record holds a short name length, the name bytes, an int content
				// length, and then the content.
				short fnLength = din.readShort();
				byte[] fnData = new byte[fnLength];
				if (din.read(fnData) != fnLength)
					return null;
				int cntLength = din.readInt();
				File destFile = ImageFiles.getImageDir(ctx, new String(fnData));
				if (!isInStorage(ctx, destFile)) {
					din.skipBytes(cntLength);
				} else if (destFile.exists() && destFile.length() == cntLength) {
					din.skipBytes(cntLength); // no rewrite - just
												// skip
				} else {
					FileOutputStream fos = new FileOutputStream(destFile);
					StreamUtils.copy(din, fos, cntLength);
					fos.flush();
					fos.close();
				}
			}
			ImageCache.trimCache();
		} else {
			b64os.write(ch);
			b64os.write(ch1);
			b64os.write(ch2);
		}

		// Encodes everything left in the stream, which for the "fpc" format is whatever follows
		// the image records.
		StreamUtils.copy(in, b64os);
		b64os.flush();
		b64os.close();
		String modelData = out.toString();
		// Headerless data is rejected above 1,900,000 Base64 characters. Otherwise it is decoded
		// and test-parsed into a throwaway Plan, and a parse failure returns null.
		if (!newFormat) {
			if (modelData.length() > 1900000)
				return null;
			if (!PlanParser.parseStream(new ByteArrayInputStream(android.util.Base64.decode(modelData, 0)), new Plan(), new IdGenerator()))
				return null;
		}
		return modelData;
	}

	/**
	 * The base is the canonical parent of the image directory. Canonical paths resolve ".."
	 * segments, so a name that climbs out of the base fails the prefix test.
	 */
	private static boolean isInStorage(Context ctx, File file) throws IOException {
		File base = ImageFiles.getImageDir(ctx, "image").getCanonicalFile().getParentFile();
		if (base == null)
			return false;
		String basePath = base.getPath();
		// The trailing separator keeps a sibling directory whose name merely starts with the base
		// name from matching.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	private void startImport() {
		// Without permission, the method returns and runs again from onRequestPermissionsResult
		// once the user answers.
		if (getIntent().getBooleanExtra("hasPermission", false) || Permissions.ensurePermission(this, Permissions.PermissionRequest.IMPORT)) {
			final Uri uri = getIntent().getData();
			final String filePath = getIntent().getStringExtra("file");

			if (uri == null && filePath == null) {
				finish();
				return;
			}
			setContentView(R.layout.import_activity);
			progressBar = (ProgressBar) findViewById(R.id.import_progress);
			progressBar.setMax(100);

			// consume the intent's input
			getIntent().setData(null);
			getIntent().putExtra("file", (String) null);
			new com.ml.planik.android.activity.list.ImportActivity.ImportTask(uri, filePath).execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startImport();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A granted IMPORT request retries the import, NONE closes the activity, and other results
		// are ignored.
		switch (Permissions.handleRequestResult(this, findViewById(R.id.coordinatorLayout), requestCode, grantResults)) {
		case IMPORT:
			startImport();
			break;
		case NONE:
			finish();
			break;
		}
	}
	
}
