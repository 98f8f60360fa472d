/*
 * Shows a parsed floor plan as an interactive OpenGL ES 2.0 scene in which the user can pick
 * meshes, recolor them with undo and redo, and export the view as a JPEG or the model as a zip.
 * onCreate parses the plan from the launching intent, builds the ColorPicker that holds the
 * selection and edit history, and hands both to the GL view's renderer. Renderer callbacks
 * (onGlError, onComplete, onSnapshotReady and others) arrive through the listener interfaces and
 * post their UI work with runOnUiThread. Exports run from the export dialog through entitlement
 * checks, an optional document picker and onActivityResult, then into exportImage or exportZip.
 * finish always returns the level extra, and the camera state and serialized changes once the GL
 * view exists.
 */
package com.ml.planik.android.activity.tour3d;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.core.Entitlements;
import app.colors.fills.ColorPicker;
import app.command.PlanParser;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.mesh.FloorplanMesh;
import app.render.mesh.GlContext;
import app.render.mesh.RenderOptions;
import app.render.AppServices;

import com.ml.planik.android.ActivityHelper;
import com.ml.planik.android.AdBanner;
import com.ml.planik.android.FileShareUtils;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.ItemListAdapter;
import com.ml.planik.android.NonClickableToolbar;
import com.ml.planik.android.Permissions;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.PlanikApplication;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.ShopActivity;
import com.ml.planik.android.activity.plan.PlanSource;
import com.ml.planik.android.export.ExportManager;
import com.ml.planik.android.picker.swatch.ColorPickerHelper;
import com.ml.planik.view.colorpicker.ColorPickerPopup;
import com.ml.planik.view.colorpicker.HsvColorModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import pl.logic.houseplancreator.R;

/**
 * 3D tour: colorful floor plan visualization.
 */
public class Tour3dActivity extends AppCompatActivity implements GlContext.Listener, HsvColorModel.SelectionListener,
        ColorPicker.Host, SceneRenderer.RenderListener {

    /**
     * Stays null when onCreate returns before setContentView; finish uses that to choose
     * RESULT_CANCELED.
     */
    private MyGLSurfaceView glView;
    /**
     * Renderer returned by glView.setUpRenderer; it decides which levels are enabled for posing
     * and zip export.
     */
    private GlContext renderer;
    /**
     * Set by the first GL error so that only one toast, crash report and finish are posted.
     */
    private boolean failed;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Menu state cached by onPrepareOptionsMenu; refresh compares it with the history to decide
     * whether the menu must be rebuilt.
     */
    private boolean undoEnabled, redoEnabled, colorEnabled, editEnabled;
    private Plan plan;
    /**
     * Holds the current selection plus the undo/redo color history; it is restored from and saved
     * to the instance state bundle.
     */
    private ColorPicker history;
    /**
     * Created lazily in setActiveMarks and null until a color is first picked, so every use checks
     * for null.
     */
    private ColorPickerPopup colorPicker;
    private View progressView;

    /**
     * Null unless onCreate decided to show ads; pause, resume and destroy all check for that.
     */
    private AdBanner adController;

    /**
     * Static, so the camera error is reported once per process even across new instances of the
     * activity.
     */
    private static boolean cameraErrorShown = false;

    /**
     * Shows the progress overlay before the capture starts; onSnapshotReady hides it again on
     * success. share is passed through to saveImage as the savingToFile flag, and a null uri means
     * a file is chosen by the app rather than by the user.
     */
    private void exportImage(final boolean share, final Uri uri) {
        // Passing building=true makes onComplete show the progress overlay on the UI thread before
        // the capture begins.
        onComplete(true, false, null);
        glView.saveImage(share, uri);
    }

    private void exportZip(final boolean share, final Uri uri) {
        // without paid features the default plan is exported instead of the current one
        boolean downgrade = !Entitlements.getInstance(PreferencesStore.getInstance(this)).hasPaidFeatures();
        onComplete(true, false, null);
        final Plan exportPlan;
        final Set<Integer> levels = new HashSet<>();
        if (downgrade) {
            // The default plan comes with only its selected level, so the exported set has exactly
            // one id.
            exportPlan = PlanStore.createDefaultPlan();
            levels.add(exportPlan.getSelectedLevel().getId());
        } else {
            exportPlan = plan;
            // Only levels the renderer currently includes go into the export, keyed by
            // getId(). If no level is included, the set is empty and is still passed to the
            // task.
            for (Level l : plan.getLevels()) {
                if (renderer.isEnabled(l.getId())) {
                    levels.add(l.getId());
                }
            }
        }

        // The task receives the plan, the level id set, the share flag and the optional target uri
        // chosen by the user.
        new Tour3dExportTask(Tour3dActivity.this, levels, exportPlan, share, uri).execute();
    }

    /**
     * findItem may return null for ids missing from the inflated menu, so those are ignored
     * instead of throwing.
     */
    private static void setItemVisible(Menu menu, int id, boolean value) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(value);
        }
    }

    private void shareImage(final boolean savingToFile) {
        Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(this));
        // The buy dialog appears only when the user has neither basic access nor paid features;
        // either one is enough for a JPEG.
        if (!entitlements.hasBasicAccess() && !entitlements.hasPaidFeatures()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.fullversion_title)
                    .setMessage(R.string.tour3d_share_buy_message)
                    .setNeutralButton(R.string.tour3d_share_buy_help, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Tour3dActivity.this, HelpActivity.class).putExtra("page", "pricing.html"));
                        }
                    })
                    .setPositiveButton(R.string.tour3d_share_buy_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 1001 for saving and 1000 for sharing lets
                            // onActivityResult reopen the export dialog in the same mode after a
                            // purchase.
                            ShopActivity.startShop(Tour3dActivity.this, Entitlements.Feature.BASIC, savingToFile ? 1001 : 1000);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (savingToFile) {
            // With document creation available the user picks the target file; the chosen uri
            // returns through onActivityResult with request code 1002.
            if (ExportManager.canCreateDocument()) {
                Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
                saveIntent.setType("image/jpeg");
                saveIntent.putExtra(Intent.EXTRA_TITLE, ExportManager.getFileBaseName(plan) + ".jpg");
                // EXTRA_INITIAL_URI exists from API 26, so older devices open the picker at its
                // own default location.
                if (Build.VERSION.SDK_INT >= 26) {
                    String uri = PreferenceManager.getDefaultSharedPreferences(this).getString("defaultExportDirectory", null);
                    if (uri != null) {
                        saveIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uri));
                    }
                }

                try {
                    startActivityForResult(saveIntent, 1002);
                } catch (Exception e) {
                    e.printStackTrace();
                    exportImage(savingToFile, null);
                }
            } else {
                exportImage(savingToFile, null);
            }
        } else {
            exportImage(savingToFile, null);
        }
    }

    private void shareObj(final boolean demo, final boolean savingToFile) {
        Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(this));
        // A demo export skips the paid check; exportZip still sees no paid features and exports
        // the default plan.
        if (!demo && !entitlements.hasPaidFeatures()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.fullversion_title)
                    .setMessage(R.string.tour3d_share_buy_message)
                    .setNeutralButton(R.string.tour3d_share_buy_help, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Tour3dActivity.this, HelpActivity.class).putExtra("page", "pricing.html"));
                        }
                    })
                    .setPositiveButton(R.string.tour3d_share_buy_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Zip export asks the shop for the FULL feature, unlike the JPEG path,
                            // which asks for BASIC.
                            ShopActivity.startShop(Tour3dActivity.this, Entitlements.Feature.FULL, savingToFile?1001:1000);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.plan_share_full_demo, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-enters with demo=true, which passes the gate and continues on the
                            // save or share branch below.
                            shareObj(true, savingToFile);
                        }
                    })
                    .show();
        } else if (savingToFile) {
            if (ExportManager.canCreateDocument()) {
                Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
                saveIntent.setType("application/zip");
                saveIntent.putExtra(Intent.EXTRA_TITLE, ExportManager.getFileBaseName(plan) + ".zip");
                if (Build.VERSION.SDK_INT >= 26) {
                    String uri = PreferenceManager.getDefaultSharedPreferences(this).getString("defaultExportDirectory", null);
                    if (uri != null) {
                        saveIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uri));
                    }
                }

                try {
                    // Request code 1003 routes the picked zip uri to exportZip in
                    // onActivityResult.
                    startActivityForResult(saveIntent, 1003);
                } catch (Exception e) {
                    e.printStackTrace();
                    exportZip(savingToFile, null);
                }
            } else {
                exportZip(savingToFile, null);
            }
        } else {
            exportZip(savingToFile, null);
        }
    }

    private void initAd() {
        adController = new AdBanner(500, this, R.id.tour3d_ad, "", new AdBanner.BannerCallback() {

            @Override
            public int getDelay() {
                // Delay returned to AdBanner through its callback.
                return 1500;
            }

            @Override
            public void onDone() {
            }
        });

    }

    private void positionColorPicker(int layerView) {
        int[] location = new int[2];
        toolbar.getLocationOnScreen(location);

        // The popup's top offset is the toolbar's screen y plus its top inset; the cast requires
        // the layout toolbar to be a NonClickableToolbar.
        int fromTop = location[1] + ((NonClickableToolbar)toolbar).topInset;
        // Anchored to the right and top, below the toolbar, for the given layer.
        colorPicker.show4(layerView, Gravity.RIGHT | Gravity.TOP, fromTop);
    }

    void showPlanDrawer() {
        // Walks the levels in plan order and stops at the first enabled level whose pose
        // glView.applyPose accepts; if none accepts, only the drawer closes.
        for (Level level : plan.getLevels()) {
            if (renderer.isEnabled(level.getId())) {
                if (glView.applyPose(level))
                    break;
            }
        }

        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    void showControlsDialog() {
        drawerLayout.closeDrawer(Gravity.LEFT);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        adapter.addAll(getResources().getStringArray(R.array.controls3d));

        // The stored value and the list index are offset by one with wrap-around: stored 0 selects
        // index 2, stored 1 index 0, stored 2 index 1.
        int currentValue = prefs.getInt("tour3dCameraControls", 0) - 1;
        if (currentValue < 0) {
            currentValue = 2;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.tour3d_controls_title)
                .setSingleChoiceItems(adapter, currentValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Inverse mapping of the one above: index 0 stores 1, index 1 stores 2,
                        // and index 2 wraps to 0, so reopening the dialog shows the same row.
                        int next = which + 1;
                        if (next > 2) {
                            next = 0;
                        }
                        prefs.edit().putInt("tour3dCameraControls", next).apply();
                        // Applied right away as well as saved, matching the value onCreate loads
                        // from the same preference.
                        RenderOptions.count = next;
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void showExportDialog(final boolean savingToFile) {
        drawerLayout.closeDrawer(Gravity.LEFT);

        if (savingToFile) {
            // Saving through the document picker needs no storage permission; only the direct file
            // path asks for SAVE.
            if (!ExportManager.canCreateDocument()) {
                if (!Permissions.ensurePermission(this, Permissions.PermissionRequest.SAVE)) {
                    // When permission is still pending the dialog is not shown here;
                    // onRequestPermissionsResult reopens it once the request is answered.
                    return;
                }
            }
        } else {
            if (!Permissions.ensurePermission(this, Permissions.PermissionRequest.SHARE)) {
                return;
            }
        }

        final ItemListAdapter<String> adapter = new ItemListAdapter<String>(this) {
            {
                addItem(new Item<>("image", R.string.plan_share_image_jpeg, R.drawable.ic_image));
                addItem(new Item<>("obj", R.string.plan_share_obj, R.drawable.ic_obj));
            }
        };
        // A one-element array lets the item listener reach the dialog, which is only created after
        // the listener is set.
        final AlertDialog[] dlg = new AlertDialog[1];

        View dialogView = LayoutInflater.from(this).inflate(R.layout.export_dialog, null);
        ListView listView = dialogView.findViewById(R.id.export_formats);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed first, so any buy, picker or progress UI that follows is
                // not stacked on it.
                dlg[0].dismiss();

                final String value = adapter.getItem(position).value;
                switch (value) {
                    case "image":
                        shareImage(savingToFile);
                        break;
                    case "obj":
                        shareObj(false, savingToFile);
                }
            }
        });

        dlg[0] = new AlertDialog.Builder(this)
                .setTitle(savingToFile ? R.string.plan_share_sd : R.string.plan_share)
                .setView(dialogView)
                .show();
    }

    @Override
    public void onGlError(final int glError, final String message) {
        // The check comes before the flag is set, so only the first error posts the UI work; later
        // errors only set failed again.
        if (!failed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // GL_OUT_OF_MEMORY gets its own message; every other GL error shows the
                    // generic 3D error.
                    Toast.makeText(Tour3dActivity.this, glError == GLES20.GL_OUT_OF_MEMORY ? R.string.tour3d_error_oom : R.string.tour3d_error, Toast.LENGTH_LONG).show();

                    PlanikApplication.reportCrash("TOUR3d: "+glError+" @ "+message, Tour3dActivity.this);

                    // The error is treated as fatal, and finish still returns a result intent to
                    // the caller.
                    finish();
                }
            });
        }

        failed = true;
    }

    @Override
    public void onComplete(final boolean building, final boolean outOfMemory, final String exception) {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Called with building=true to show the overlay and with false to hide it, so
                // export paths use it to bracket their work.
                progressView.setVisibility(building?View.VISIBLE:View.GONE);

                if (outOfMemory) {
                    Toast.makeText(Tour3dActivity.this, R.string.tour3d_error_oom, Toast.LENGTH_LONG).show();
                    finish();
                } else if (exception != null) {
                    Toast.makeText(Tour3dActivity.this, R.string.tour3d_builder_error, Toast.LENGTH_LONG).show();
                    // One known message is matched and left unreported, but the activity still
                    // shows the toast and finishes.
                    if (exception.contains("TOUR3d: 1285 @ b.d#11")) {
                        // do not report
                    } else {

                        PlanikApplication.reportCrash("TOUR3d: " + exception, Tour3dActivity.this);
                    }
                    finish();
                }

            }
        });
    }

    @Override
    public void refresh() {
        // invalidateOptionsMenu is called only when a history flag differs from the value cached
        // in onPrepareOptionsMenu, which avoids rebuilding the menu on every pick.
        if (undoEnabled != history.canUndo() ||
                redoEnabled != history.canRedo() ||
                colorEnabled != history.hasSelection() ||
                editEnabled != history.canRotate())
            invalidateOptionsMenu();
    }

    @Override
    public void finish() {
        // The level extra from the launching intent is echoed back, or -1 if it was absent.
        Intent result = new Intent().putExtra("level", getIntent().getIntExtra("level", -1));
        // glView is null when onCreate finished early (no ES 2.0, empty source, bad level or parse
        // error), and then history is null too, so it must not be touched.
        if (glView == null) {
            setResult(RESULT_CANCELED, result);
        } else {
            glView.saveToIntent(result);
            // serializeHistory(true) builds the change list for the caller, while
            // onSaveInstanceState uses false for the state it restores.
            result.putExtra("changes", history.serializeHistory(true));
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    public void onModelFile(final String message) {
        // The flag is set before the report is posted, so a second call never posts one.
        if (cameraErrorShown)
            return;

        cameraErrorShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlanikApplication.reportCrash("Camera: "+message, Tour3dActivity.this);
            }
        });
    }

    @Override
    public boolean acceptPick(FloorplanMesh.Mesh m) {
        // Read-only plans refuse every pick, and false tells the caller the pick was not taken.
        if (plan.isReadonly())
            return false;

        // Only a changed selection refreshes the menu and moves or closes an open picker;
        // otherwise the pick is still accepted.
        if (history.replaceSelection(m)) {
            refresh();
            if (colorPicker != null && colorPicker.isShowing()) {
                // A null mesh means the selection was cleared, so the open picker closes instead
                // of following it.
                if (m == null) {
                    colorPicker.dismiss();
                } else {
                    positionColorPicker(m.getLayer());
                }
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Codes 1000 and 1001 come back from the shop and reopen the export dialog for sharing or
        // saving; 1002 and 1003 carry the user-chosen document uri.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                showExportDialog(false);
            }
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                showExportDialog(true);
            }
        } else if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                // share is true here, and exportZip and exportImage pass it on as the saving flag,
                // so the picked uri is written and not shared.
                exportZip(true, ExportManager.rememberExportDirectory(data, this));
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                exportImage(true, ExportManager.rememberExportDirectory(data, this));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes UI one layer at a time: drawer, then color picker, then the selection, and
        // only then the activity.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (colorPicker != null && colorPicker.isShowing()) {
            colorPicker.dismiss();
        } else if (history.hasSelection()) {
            // Clearing the selection also clears the renderer overlay, and a redraw is requested
            // so the highlight disappears.
            history.replaceSelection(null);
            refresh();
            renderer.overlay.clear();
            glView.requestRender();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any other setup so the shared services are ready when parsing and rendering
        // begin.
        AppServices.init(this);

        // Reset on every create so a new instance can report its own first GL error.
        failed = false;

        // apply language & options
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyLanguage(this, prefs);
        // These static render options are read from preferences before the renderer is set up.
        RenderOptions.enabled = prefs.getBoolean("symbolsVisible", true);
        RenderOptions.count = prefs.getInt("tour3dCameraControls", 0);

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager == null ? null :
                activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means ES 2.0 or
        // later; a missing ActivityManager or configuration counts as unsupported.
        boolean supportsEs2 = configurationInfo != null && configurationInfo.reqGlEsVersion >= 0x20000;

        if (!supportsEs2) {
            Toast.makeText(this, "Your device does not support OpenGl ES 2.0", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        PlanSource dataFile = PlanSource.create(getIntent(), this);
        long selectedLevelNumber = getIntent().getIntExtra("level", -1);

        // validate
        if (dataFile.isEmpty() || selectedLevelNumber < 0) {
            finish();
            return;
        }

        PlanStore.getInstance().open(this);

        plan = new Plan();
        // A parse failure shows a toast and finishes before history, layout or renderer exist, so
        // finish takes its glView-null branch.
        if (!PlanParser.parseStream(dataFile.openStream(), plan, new IdGenerator())) {
            Toast.makeText(this, R.string.error_deserialize, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(this));
        // On a fresh start both restored values are null; otherwise the history and its position
        // come from onSaveInstanceState.
        history = new ColorPicker(this, savedInstanceState == null ? null : savedInstanceState.getStringArray("history"),
                savedInstanceState == null ? null : savedInstanceState.getInt("historyPosition"), plan, entitlements);

        // The level is selected before the renderer is set up, so the first scene is built around
        // it.
        plan.selectLevel(selectedLevelNumber);

        setContentView(R.layout.tour3d);

        progressView = findViewById(R.id.tour3d_progress);

        // mesh builder and renderer call
        glView = findViewById(R.id.tour3d_view);
        // Needs the parsed plan, the selected level, the restored state and the history, so it
        // must come after all of them and after setContentView.
        renderer = glView.setUpRenderer(plan, getIntent(), savedInstanceState, this, Tour3dActivity.this, history);

        toolbar = findViewById(R.id.tour3d_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.tour3d_drawer_layout);
        // syncState is called here and again in onPostCreate after state restore, so the toggle
        // icon matches the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        View listView = findViewById(R.id.tour3d_drawer);
        ((ListView) listView).setAdapter(new Tour3dDrawerAdapter(this, plan, renderer));

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        // FLAG_SECURE blocks screenshots and screen recording of this window when the screenshot
        // limit is off and the entitlement version is below 3.
        if (!entitlements.isScreenshotLimited() && entitlements.getVersion() < 3) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Ads are shown only for a persistent plan source and when the entitlements call for ads.
        boolean ads = dataFile.isPersistent() && entitlements.showsAds();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // A zero status bar color is fully transparent, so the GL view draws under the status
            // bar.
            getWindow().setStatusBarColor(0);
            if (!ads) {
                // allow below Nav
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (!ads) {
                // allow below Nav
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        // init ad
        if (ads) {
            initAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tour3d, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The renderer and the ad banner are released only if onCreate got far enough to create
        // them.
        super.onDestroy();

        if (adController != null) {
            adController.destroy();
        }

        if (renderer != null) {
            renderer.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.tour3d_menu_color) {
            // Picking color, edit and clear switches the history into a mode and does not act on
            // the scene directly.
            history.setMode(1);
        } else if (item.getItemId() == R.id.tour3d_menu_undo) {
            history.undo();
            // A redraw is requested after undo or redo, and refresh updates menu visibility for
            // the new history position.
            glView.requestRender();
            refresh();
        } else if (item.getItemId() == R.id.tour3d_menu_redo) {
            history.redo();
            glView.requestRender();
            refresh();
        } else if (item.getItemId() == R.id.tour3d_menu_edit) {
            history.setMode(2);
        } else if (item.getItemId() == R.id.tour3d_menu_clear) {
            history.setMode(3);
        }

        // Every item counts as handled, including unknown ids.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
        if (adController != null) {
            adController.pause();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each assignment inside the call caches the flag that refresh compares with later.
        setItemVisible(menu, R.id.tour3d_menu_undo, undoEnabled = history.canUndo());
        setItemVisible(menu, R.id.tour3d_menu_redo, redoEnabled = history.canRedo());
        setItemVisible(menu, R.id.tour3d_menu_color, colorEnabled = history.hasSelection());
        setItemVisible(menu, R.id.tour3d_menu_edit, editEnabled = history.canRotate());
        // The clear item has the same visibility as edit and needs no cache of its own, because
        // editEnabled already follows canRotate.
        setItemVisible(menu, R.id.tour3d_menu_clear, history.canRotate());

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only SHARE and SAVE reopen the export dialog, in sharing or saving mode; any other
        // result does nothing.
        Permissions.PermissionRequest perm = Permissions.handleRequestResult(this, null, requestCode, grantResults);
        switch (perm) {
            case SHARE:
                showExportDialog(false);
                break;
            case SAVE:
                showExportDialog(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GL view must follow the activity lifecycle to pause and resume its rendering thread
        // and surface.
        glView.onResume();

        if (colorPicker != null) {
            colorPicker.updatePasteButton();
        }

        if (adController != null) {
            // Entitlements are applied again on every resume, so a purchase made in the shop
            // updates the banner.
            adController.applyLicense(Entitlements.getInstance(PreferencesStore.getInstance(this)));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Together with the history array and position, this is what onCreate reads back from
        // savedInstanceState.
        glView.saveState(outState);
        outState.putStringArray("history", history.serializeHistory(false));
        outState.putInt("historyPosition", history.getPosition());
    }

    @Override
    public void onColorSelected(int color) {
        // A redraw is requested only when changeIndex reports that the selected color changed.
        if (history.changeIndex(color))
            glView.requestRender();
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onSnapshotFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Tour3dActivity.this, R.string.plan_share_image_oom_fatal, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void setActiveMarks(int[] marks) {
        // A null marks array opens the popup picker at the selected item's layer; otherwise the
        // swatch helper shows the given marks.
        if (marks == null) {
            if (colorPicker == null) {
                colorPicker = new ColorPickerPopup(this, glView, this);
            }

            positionColorPicker(history.getSelectedIndex());
        } else {
            ColorPickerHelper.show(this, marks, -1, history);
        }
    }


    @Override
    public void onSnapshotReady(final Bitmap bitmap, final boolean savingToFile, final Uri explicitUri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Entitlements.getInstance(PreferencesStore.getInstance(Tour3dActivity.this));
                OutputStream fOut = null;
                File file = null;
                try {
                    // Without a picked uri the app chooses the file, using the plan's base name
                    // plus _3d.jpg and a location that depends on savingToFile.
                    if (explicitUri == null) {
                        file = FileShareUtils.getExportFileIn(Tour3dActivity.this, ExportManager.getFileBaseName(plan) + "_3d.jpg", savingToFile);
                        if (file == null) {
                            // Returns without writing when no export file can be chosen.
                            return;
                        }
                        fOut = new FileOutputStream(file);
                    } else {
                        fOut = getContentResolver().openOutputStream(explicitUri);
                    }
                    if (fOut == null) {
                        return;
                    }
                    // Written as JPEG at quality 85; the bitmap is recycled only after a
                    // successful flush.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                    fOut.flush();

                    bitmap.recycle();

                    // Hides the progress overlay shown when the export began.
                    onComplete(false, false, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    onComplete(false, false, null);
                    // After an I/O error the overlay is hidden and the method returns, so there is
                    // no media scan, toast or share.
                    return;
                } finally {
                    try {
                        // The finally block closes the stream on success and on error; a close
                        // error is only printed.
                        if (fOut != null) {
                            fOut.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (savingToFile) {
                    // Scanning makes the saved image visible to media apps; the path toast appears
                    // only for an app-chosen file.
                    FileShareUtils.scanMediaFile(file != null ? Uri.fromFile(file) : explicitUri, Tour3dActivity.this);
                    if (file != null) {
                        Toast.makeText(Tour3dActivity.this, "Saved to " + file.getPath(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        // The share path sends the app-written file with a title built from the
                        // share text and the plan title.
                        startActivity(FileShareUtils.createShareIntent(file,
                                "image/jpeg",
                                Tour3dActivity.this,
                                getResources().getString(R.string.tour3d_share) + " " + plan.getTitle()));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Tour3dActivity.this, R.string.error_share_noactivity, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
