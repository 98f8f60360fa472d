/*
 * Lists every file under the external storage root whose extension matches the requested type, and
 * returns the chosen file's absolute path to the caller as the "file" extra with RESULT_OK.
 * onCreate reads the type code from the intent, builds the adapter and a background scan task, and
 * starts the scan only once the import permission is held, either at once or from the permission
 * callback. The scan walks the directory tree on a worker thread, buffers matches in a pending
 * list and hands them to the adapter on the main thread in batches. Each row's preview is produced
 * by the preview loader, which parses the file into a plan and renders it, or decodes an embedded
 * image.
 */
package com.ml.planik.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64InputStream;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.StreamUtils;
import app.command.PlanParser;
import app.drawing.BoundingBox;
import app.drawing.RenderStyle;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Plan;

import com.ml.planik.android.activity.plan.PlanSource;
import com.ml.planik.android.activity.userlib.ServiceNameResolver;
import com.ml.planik.android.export.BitmapExporter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;

import pl.logic.houseplancreator.R;

/**
 * File picker listing project or library files found on the external storage
 */
public class FilePickerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Each constant carries the integer code sent through the intent, the title resource and the
	 * lower-case filename extensions that identify its files.
	 */
	public static enum FileType {
		PROJECT(0, R.string.import_type_project, ".fpc", ".fpb"), LIBRARY(1, R.string.import_type_library, ".fpl");
		private final int code;
		private final String[] extensions;
		private final int titleRes;

		private FileType(int code, int titleRes, String... extensions) {
			this.code = code;
			this.extensions = extensions;
			this.titleRes = titleRes;
		}

		/**
		 * Maps an intent code back to a constant; any unknown code, including the -1 default used
		 * when the extra is absent, falls back to PROJECT.
		 */
		private static FileType fromCode(int code) {
			for (FileType t : values()) {
				if (t.code == code)
					return t;
			}
			return PROJECT;
		}

		/**
		 * The name is lower-cased before comparison, so matching ignores case, e.g. "House.FPB"
		 * matches PROJECT.
		 */
		private boolean matches(File file) {
			for (String ext : extensions) {
				if (file.getName().toLowerCase().endsWith(ext))
					return true;
			}
			return false;
		}
	}

	/**
	 * Runs the recursive scan on a background thread; the worker fills pending and the main-thread
	 * callbacks drain it into the adapter's list.
	 */
	private static class FileScanTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Length of the storage root path plus one for the separator; set in doInBackground before
		 * scanning and used to turn absolute paths into root-relative names.
		 */
		private int rootPrefixLength;
		private final FileType type;
		private final FileListAdapter adapter;
		private final List<FileEntry> pending = new ArrayList<FileEntry>();
		/**
		 * Time of the last publish in milliseconds; zero until the first batch is sent.
		 */
		private long lastPublish;

		private FileScanTask(FileType type, FileListAdapter adapter) {
			this.type = type;
			this.adapter = adapter;
		}

		/**
		 * Depth-first walk: directories recurse into their children, skipping those whose
		 * listFiles returns null, and plain files are kept only when their extension matches the
		 * type.
		 */
		private void scanDirectory(File dir) {
			if (dir == null)
				return;
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File f : files) {
						scanDirectory(f);
					}
				}
			} else
			// check if the file matches the expected type
			if (type.matches(dir)) {
				// add the file
				synchronized (pending) {
					pending.add(new FileEntry(dir, rootPrefixLength));
				}
				// regularly publish changes to the main thread to the user gets instant feedback
				if ((lastPublish == 0 && pending.size() > 20) || System.currentTimeMillis() - lastPublish > 500) {
					publishProgress();
					lastPublish = System.currentTimeMillis();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			File basedir = Environment.getExternalStorageDirectory();
			// For example a root "/storage/emulated/0" of length 19 gives 20, so
			// "/storage/emulated/0/plans/a.fpc" is shown as "plans/a.fpc".
			rootPrefixLength = basedir.getAbsolutePath().length() + 1;
			scanDirectory(basedir);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Moves the buffered entries into the adapter list; the lock keeps the worker from
			// adding while the batch is copied and cleared.
			synchronized (pending) {
				adapter.entries.addAll(pending);
				pending.clear();
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			// ensure we processed all entries
			if (!pending.isEmpty()) {
				adapter.entries.addAll(pending);
				pending.clear();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Prepare intent to start the file picker activity
	 * 
	 * @param context
	 *            current activity
	 * @param type
	 *            file type to list
	 */
	public static Intent createIntent(Context context, FileType type) {
		// Only the type code travels in the intent; onCreate turns it back into a constant with
		// fromCode.
		Intent intent = new Intent(context, FilePickerActivity.class);
		intent.putExtra("type", type.code);
		return intent;
	}

	private FileListAdapter adapter;

	private FileScanTask scanTask;

	/**
	 * An AsyncTask instance can be executed only once, so this must run at most once per activity;
	 * onCreate and the permission callback are its two callers.
	 */
	private void startScan() {
		scanTask.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.filepicker);
		// A missing or unknown type extra yields PROJECT.
		FileType type = FileType.fromCode(getIntent().getIntExtra("type", -1));
		setTitle(type.titleRes);

		ListView fileList = findViewById(R.id.filepicker_list);
		adapter = new FileListAdapter(this, new PreviewLoader(type, this));
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(this);

		scanTask = new FileScanTask(type, adapter);

		// When the permission is already held the scan starts now; otherwise it starts from
		// onRequestPermissionsResult.
		if (Permissions.ensurePermission(this, Permissions.PermissionRequest.IMPORT))
			startScan();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// return the selected file
		FileEntry selected = adapter.findById(id);
		// The id comes from getItemId, the entry's own counter value rather than its position, so
		// the lookup still finds the right file after the list has grown.
		if (selected != null) {
			Intent result = new Intent();
			result.putExtra("file", selected.path);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation cancels without returning a file.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only when the helper reports the IMPORT request does the scan start; any other outcome
		// leaves the list empty.
		switch (Permissions.handleRequestResult(this, findViewById(R.id.coordinatorLayout), requestCode,
				grantResults)) {
		case IMPORT:
			startScan();
			break;
		default:
			break;
		}
	}

	/**
	 * One matching file. Ids come from a static counter that is never reset, so they stay unique
	 * across scans in the same process; entries are created only on the scan thread.
	 */
	private static class FileEntry {
		private static long nextId;
		private final long id;
		private final String path;
		private final String name;
		private final Date modified;

		private FileEntry(File file, int rootPrefixLength) {
			this.id = nextId++;
			this.modified = new Date(file.lastModified());
			this.path = file.getAbsolutePath();
			// The displayed name is the path relative to the storage root, using the prefix length
			// measured in doInBackground.
			this.name = path.substring(rootPrefixLength);
		}
	}

	/**
	 * The entries list is changed only by the scan task's progress and completion callbacks, which
	 * run on the main thread, followed by notifyDataSetChanged.
	 */
	private static class FileListAdapter extends BaseAdapter {
		private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		private final List<FileEntry> entries = new ArrayList<FileEntry>();
		private final LayoutInflater inflater;
		private final PreviewLoader previewLoader;
		private final ImageLoader<String> thumbnails = new ImageLoader<String>();

		private FileListAdapter(Context c, PreviewLoader previewLoader) {
			this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.previewLoader = previewLoader;
		}

		private FileEntry findById(long id) {
			for (FileEntry e : entries) {
				if (e.id == id)
					return e;
			}
			return null;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return entries.get(position).id;
		}

		@Override
		public boolean hasStableIds() {
			// Valid because each entry keeps the id it received from the static counter for its
			// whole life.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntry entry = entries.get(position);

			View row;
			// A recycled row is reused as is, so every field and the preview are set again below
			// for the new entry.
			if (convertView == null) {
				row = inflater.inflate(R.layout.filepicker_row, parent, false);
			} else {
				row = convertView;
			}

			final ImageView previewImage = row.findViewById(R.id.filepicker_preview);
			final TextView fileText = row.findViewById(R.id.filepicker_file);
			final TextView dateText = row.findViewById(R.id.filepicker_date);

			fileText.setText(entry.name);
			dateText.setText(dateFormat.format(entry.modified));
			// The preview loader is the callback that turns the entry's path into a bitmap.
			thumbnails.load(entry.id, entry.path, previewImage, previewLoader);

			return row;
		}
	}

	/**
	 * Parse listener that keeps only the first entry value it receives; PreviewLoader clears xml
	 * before each parse so a value from the previous file is not reused.
	 */
	private static class DataCaptureHandler implements ServiceNameResolver.Listener {
		private String xml;

		@Override
		public void onProgress(int i) {
		}

		@Override
		public void onEntry(String id, String originalId, String value) {
			if (xml == null)
				xml = value;
		}
	}

	/**
	 * Builds preview bitmaps for the listed files; the handler and parser are created once and
	 * reused for every library file this loader reads.
	 */
	private static class PreviewLoader implements ImageLoader.Callback<String> {
		private final DataCaptureHandler xmlHandler = new DataCaptureHandler();
		private ServiceNameResolver xmlParser = new ServiceNameResolver(xmlHandler);
		private final FileType type;
		private final Context context;
		private final int previewSize;
		private PreviewLoader(FileType type, Context context) {
			this.type = type;
			this.context = context;
			this.previewSize = context.getResources().getDimensionPixelSize(R.dimen.previewSize);
		}

		@Override
		public void onError(Exception e) {
		}

		/**
		 * Renders the plan with its aspect ratio clamped between 1:3 and 3:1 and the long side
		 * twice previewSize; e.g. previewSize 100 with aspect 4 clamps to 3 and gives 200x66,
		 * aspect 0.5 gives 100x200, and an empty plan is drawn square.
		 */
		private Bitmap renderBitmap(Plan plan) {
			BitmapExporter exporter = new BitmapExporter(context, null, plan, null, new RenderStyle.BareStyle(), "0");
			BoundingBox clip = exporter.bounds;
			double aspect = clip.isEmpty() ? 1 : clip.ensureNonDegenerate().getAspectRatio();
			int w;
			int h;
			if (aspect > 1) {
				if (aspect > 3)
					aspect = 3;
				w = 2 * previewSize;
				h = (int) (w / aspect);
			} else {
				if (aspect < .333)
					aspect = .333;
				h = 2 * previewSize;
				w = (int) (h * aspect);
			}
			// The rendered bitmap is returned through this one-element array.
			Bitmap[] customSizeBitmap = new Bitmap[1];
			exporter.renderBitmap(w, h, null, 100, customSizeBitmap, true);
			return customSizeBitmap[0];
		}

		@Override
		public Bitmap load(String path) {
			// Both branches catch and log failures and then return null instead of a preview.
			switch (type) {
			case PROJECT: // the file is a project file
				DataInputStream in = null;
				try {
					in = new DataInputStream(new FileInputStream(path));
					// For .fpb files the plan data starts at the offset reported by getDataOffset;
					// with an offset of zero or less the stream is parsed from the start.
					if (path.toLowerCase().endsWith(".fpb")) {
						// handle binary project format
						int offset = PlanSource.FileSource.getDataOffset(path);
						if (offset > 0)
							//noinspection ResultOfMethodCallIgnored
							in.skip(offset);
						// load plan data
						Plan plan = new Plan();
						PlanParser.parseStream(in, plan, new IdGenerator());
						// render the plan
						return renderBitmap(plan);
					} else {
						// If the first byte is '{' the whole file is JSON text; otherwise, after
						// that first byte, an int image count follows, then for each image a long
						// size and that many bytes, and the JSON text follows the images.
						byte[] thumbnail;

						StringBuilder planData = new StringBuilder();
						// get a stream of all data of the file
						if ('{' == (char) in.readByte()) {
							// The brace already consumed by readByte is put back so the JSON text
							// stays complete.
							planData.append("{");
							thumbnail = null;
						} else {
							// read the embedded preview images, keeping the first one
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							int imageCount = in.readInt();
							thumbnail = null;
							for (int i = 0; i < imageCount; i++) {
								long imageSize = in.readLong();
								// Zero-size entries carry no bytes, so they are neither copied nor
								// skipped; only the first non-empty image is kept and later ones
								// are skipped.
								if (imageSize > 0) {
									if (thumbnail == null) {
										StreamUtils.copy(in, bout, imageSize);
										bout.flush();
										thumbnail = bout.toByteArray();
									} else
										in.skipBytes((int)imageSize);
								}
							}
						}
						// load stream into the builder for easier handling
						BufferedReader bin = new BufferedReader(new InputStreamReader(in));
						// Reads the rest of the stream as text line by line with the default
						// charset, rejoining the lines with "\n".
						for (;;) {
							String line = bin.readLine();
							if (line == null)
								break;
							planData.append(line).append("\n");
						}
						// see if the file format contains JSON data
						JSONObject json = new JSONObject(planData.toString());
						// When a "data" member is present it holds the plan as NO_WRAP Base64,
						// which is decoded, parsed and rendered; the embedded image is then not
						// used.
						String base64Data = json.optString("data", null);
						if (base64Data != null) {
							// load plan data
							Plan plan = new Plan();
							PlanParser.parseStream(new Base64InputStream(new ByteArrayInputStream(base64Data.getBytes()), Base64.NO_WRAP),
									plan, new IdGenerator());
							// render the plan
							return renderBitmap(plan);
						}
						// fall back to the embedded preview image
						if (thumbnail == null)
							return null;

						// The first decode only measures the image so the preview size and sample
						// size can be chosen before the full decode.
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, o);
						int width = o.outWidth, height = o.outHeight;
						if (width <= 0 || height <= 0)
							return null;
	
						int previewHeight, previewWidth;
						// The longer side becomes previewSize and the other keeps the ratio by
						// integer division, e.g. a 400x300 image with previewSize 100 becomes
						// 100x75.
						if (width > height) {
							previewWidth = previewSize;
							previewHeight = previewSize * height / width;
						} else {
							previewHeight = previewSize;
							previewWidth = previewSize * width / height;
						}

						// The sample size from calculateInSampleSize is applied to the real
						// decode, whose result is then scaled exactly to the preview size.
						o.inSampleSize = ImageFiles.calculateInSampleSize(o, previewWidth,
								previewHeight);
						o.inJustDecodeBounds = false;
						return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, o), previewWidth, previewHeight, true);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					if (in != null)
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				return null;
			case LIBRARY: // the file is a user library
				InflaterInputStream libraryIn = null;
				try {
					// Library files are zlib-compressed XML; the parser hands entries to
					// xmlHandler, and its first captured value is parsed as a single level of a
					// plan.
					libraryIn = new InflaterInputStream(new FileInputStream(path));

					// Clears the value captured from the previous file, since the same handler is
					// reused.
					xmlHandler.xml = null;
					SAXParserFactory.newInstance().newSAXParser().parse(libraryIn, xmlParser);
					// load plan data
					Plan plan = new Plan();
					// If the XML held no entry, xml stays null and getBytes throws, which the
					// catch turns into a null preview.
					PlanParser.parseLevelStream(new ByteArrayInputStream(xmlHandler.xml.getBytes()), plan, new IdGenerator());
					// render the plan
					return renderBitmap(plan);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (libraryIn != null)
							libraryIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			// Reached only by a type constant that has no branch above.
			throw new IllegalStateException();
		}
	}
}
