/*
 * Shows the plan editor's choices as platform AlertDialogs and passes each answer back through the
 * callback it was given: the level to clone to, a yes/no confirmation, a room name, a number typed
 * on a keypad, a colour slot and a hatch pattern. Every dialog is built on the Activity in the
 * activity field, so setActivity must run before any show method. Answers travel through
 * one-element arrays or final locals that the click listeners capture. Some dialogs report
 * cancelling through onCancel, while others report nothing. localize turns resource keys from
 * shared code into strings, with dots mapped to underscores.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Surface;
import app.render.Actions;

import com.ml.planik.android.activity.plan.KeypadController;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.picker.PickerDialog;
import com.ml.planik.android.picker.PickerSwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.logic.houseplancreator.R;

public class AndroidDialogs implements Actions {

    /**
     * Context for every dialog, inflater and resource lookup. It is null until setActivity is
     * called, and each show method dereferences it.
     */
    private Activity activity;

    /**
     * Looks up a string resource named after key with each '.' replaced by '_', so
     * "command.x.title" becomes the resource name "command_x_title". getIdentifier returns 0 when
     * no such resource exists, and the key itself is then returned, so callers always get some
     * text.
     */
    private String localize(String key) {
        Resources res = activity.getResources();
        int resId = res.getIdentifier(key.replace('.', '_'), "string", PlanMieszkaniaActivity.RESOURCE_PACKAGE);
        if (resId > 0) {
            return res.getString(resId);
        } else {
            return key;
        }
    }

    @Override
    public void showCloneDialog(Plan plan, final LevelCallback callback) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.select_dialog_singlechoice);
        // Copied before reversing so the plan's own level list keeps its order. The dialog lists
        // levels in the reverse of getLevels order, and dialog positions index into this copy.
        final List<Level> levels = new ArrayList<>(plan.getLevels());
        Collections.reverse(levels);
        // Held in an array so the anonymous listeners can update and read the choice. It starts at
        // the current level's position, or 0 when no level reports isCurrent. With levels A, B, C
        // and B current, the reversed list is C, B, A and the initial selection is 1.
        final int[] selected = new int[] { 0 };
        int idx = 0;
        for (Level level : levels) {
            // A level without text still gets a row, so list positions stay aligned with levels.
            adapter.add(level.getText() == null ? "" : level.getText());
            if (level.isCurrent()) {
                selected[0] = idx;
            }
            ++idx;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.cloneTo_title)
                .setSingleChoiceItems(adapter, selected[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the tap; nothing is reported until the positive button is
                        // pressed.
                        selected[0] = which;
                    }
                }).setPositiveButton(R.string.cloneTo_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and back dismissal call nothing on callback.
                        callback.onLevelSelected(levels.get(selected[0]));
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void showConfirmDialog(int messageResId, int confirmResId, int cancelResId,
            final Callback<Boolean> result) {
        // There is no cancel listener, so dismissing with back never calls result; only the two
        // buttons answer true or false.
        new AlertDialog.Builder(activity).setMessage(messageResId)
                .setPositiveButton(confirmResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.onResult(true);
                    }
                }).setNegativeButton(cancelResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.onResult(false);
                    }
                }).show();
    }

    @Override
    public void showRenameDialog(boolean name, String texts, final String currentValue, int type,
            RoomAction[] actions, final Callback<String> callback, boolean selectAll) {
        View dlgWidgets = View.inflate(activity, R.layout.rename_dialog, null);
        RoomNamePreference.bindNameInput(activity, dlgWidgets, type, currentValue, actions);
        // The rename_dialog layout must contain an AutoCompleteTextView with id text, which this
        // cast relies on.
        final AutoCompleteTextView inputView = (AutoCompleteTextView) dlgWidgets.findViewById(R.id.text);
        // Runs after bindNameInput, so the selection covers whatever text that call put into the
        // field.
        if (selectAll) {
            inputView.selectAll();
        }
        // A true name flag uses texts as the title verbatim. Otherwise texts names a command whose
        // title comes from the command_<texts>_title resource, falling back to the key text when
        // that resource is missing.
        AlertDialog.Builder dlgBuilder =
                new AlertDialog.Builder(activity)
                        .setTitle(name ? texts
                                : localize(localize("command_" + texts + "_title")))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // callback may be null, so every listener checks it. OK reports
                                // the field's text as typed, including an empty string.
                                if (callback != null) {
                                    callback.onResult(inputView.getText().toString());
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Back press or an outside touch lands here, so cancelling this way
                            // also reports onCancel, just like the Cancel button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                            }
                        }).setView(dlgWidgets);
        // The help button appears only when there are room actions. It opens the dynamic label
        // help page and does not answer the dialog.
        if (actions != null && actions.length > 0) {
            dlgBuilder.setNeutralButton(R.string.rename_help,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(activity, HelpActivity.class).putExtra(
                                    "page", "dynamiclabel.html"));
                        }
                    });
        }
        // Created instead of shown straight from the builder, so focusWhenShown can attach to the
        // dialog before it appears.
        AlertDialog dialog = dlgBuilder.create();
        RoomNamePreference.focusWhenShown(dialog, inputView);
        dialog.show();
    }

    @Override
    public void showNewNameDialog(String texts, String currentName, int descId, RoomAction[] actions,
            Callback<String> callback, boolean selectAll) {
        // Passes name=false, so the title is always looked up from the command_<texts>_title
        // resource.
        showRenameDialog(false, texts, currentName, descId, actions, callback, selectAll);
    }

    /**
     * Asks the input method to show the soft keyboard for view 100 ms later instead of at once.
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, and the runnable runs there. When no input method service is returned, nothing
     * happens.
     */
    public static void showKeyboard(final Context context, final EditText view) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 100);
    }

    @Override
    public void showNumberInputDialog(String text, Double valueHint, Plan.LengthUnit unit, final Callback<Double> callback) {
        LayoutInflater factory = LayoutInflater.from(activity);
        final View view = factory.inflate(R.layout.keyboard_dialog, null);
        // Shared store for the keypad value. It is seeded with valueHint, or 0.0 when there is no
        // hint, read by getValue and overwritten by every limit call.
        final double[] result = new double[1];
        if (valueHint != null) {
            result[0] = valueHint;
        }
        final KeypadController keypad = new KeypadController(activity, view, new KeypadController.KeypadListener() {

            // Unit switching and the other keypad hooks do nothing in this dialog; the unit is
            // fixed by configure below.
            @Override
            public void applyUnit(Plan.LengthUnit unit, boolean save) {
            }

            @Override
            public void openBluetooth() {
            }

            @Override
            public void cancel() {
            }

            @Override
            public double getValue(boolean temporary) {
                return result[0];
            }

            // Accepts any value unchanged and records it, which is how entered numbers reach
            // result.
            @Override
            public double limit(double value) {
                result[0] = value;
                return value;
            }
        }, false);
        keypad.configure(unit, false, false, false);
        // Cancel dismisses without calling callback, so callers hear only about confirmed numbers.
        new AlertDialog.Builder(activity).setTitle(text).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
                            @SuppressWarnings("unused") int which) {
                        // Sent before reading result[0], so any value the keypad passes to limit
                        // while handling "ok" is included in what callback receives.
                        keypad.onKey("ok");
                        callback.onResult(result[0]);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void showColorDialog(final int[] colors, final Surface surface, final Callback<Integer> callback) {
        // Adapter over the colors array: the count and the items come from colors, and each
        // default row is restyled with a swatch of the surface colour for that slot, followed by
        // its name.
        android.widget.ListAdapter adapter = new ArrayAdapter<Integer>(activity, android.R.layout.select_dialog_item, android.R.id.text1) {
            @Override
            public int getCount() {
                return colors.length;
            }

            @Override
            public Integer getItem(int position) {
                return colors[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);

              //Put the image on the TextView
                LayerDrawable image = (LayerDrawable) androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.rect_border);
                // getDrawable can return null, and the row then shows text only, since
                // setCompoundDrawables accepts null.
                if (image != null) {
                    int size = activity.getResources().getDimensionPixelSize(R.dimen.picker_swatch_small);
                    image.setBounds(0, 0, size, size);
                    GradientDrawable fill = (GradientDrawable) image.findDrawableByLayerId(R.id.shape_rect_bg);
                    // OR-ing in 0xFF000000 makes the swatch opaque whatever alpha surface.getColor
                    // returns, so 0x336699 is painted as 0xFF336699.
                    fill.setColor(0xFF000000 | surface.getColor(colors[position]));
                }
                tv.setCompoundDrawables(image, null, null, null);

                // A slot without a surface name gets a generic label: "primary" for the first
                // position and "other" for every later one.
                String name = surface.getName(colors[position]);
                if (name == null) {
                    name = activity.getResources().getString(position == 0 ? R.string.command_color_selector_primary : R.string.command_color_selector_other);
                }
                tv.setText(name);

                //Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * activity.getResources().getDisplayMetrics().density + 0.5f);
                // dp5 is 5 dp rounded to pixels. At density 2.0 it is (int)(10 + 0.5) = 10, and at
                // 1.5 it is (int)(7.5 + 0.5) = 8.
                tv.setCompoundDrawablePadding(dp5);

                return view;
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.command_color_selector_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen colour slot is reported, not its list position. Dismissing
                        // with back reports nothing.
                        callback.onResult(colors[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void showHatchDialog(final HatchPattern[] hatches, final HatchPattern currentPattern,
            final Callback<HatchPattern> callback) {
        // Builds a swatch grid through PickerDialog. There is one swatch per entry of hatches, and
        // the current pattern is marked as selected. A tap reports that pattern and dismisses the
        // dialog, and cancelling is reported through onCancel.
        new PickerDialog<HatchPattern>() {
            @Override
            protected int getItemCount() {
                return hatches.length;
            }

            @Override
            protected View createSwatch(int position, final int size,
                    PickerSwatch.SelectionListener<HatchPattern> listener) {
                final HatchPattern pattern = hatches[position];
                // Selection is marked by reference equality, so currentPattern must be the same
                // instance as an element of hatches, not merely an equal pattern.
                return new PickerSwatch<HatchPattern>(activity, pattern, pattern == currentPattern,
                        listener) {
                    // Draws into a size-by-size bitmap from the captured pattern; the value
                    // argument is not read. Hatched or unfilled patterns get a one-pixel white
                    // outline, and hatched ones are then filled inside it with the pattern's asset
                    // image tiled. Filled, unhatched patterns become a solid white square.
                    @Override
                    protected void setValue(HatchPattern value) {
                        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        try {
                            Paint paint = new Paint();
                            Canvas canvas = new Canvas(bitmap);
                            paint.setColor(Color.WHITE);
                            if (pattern.hatched || !pattern.filled) {
                                paint.setStyle(Paint.Style.STROKE);
                                canvas.drawRect(0, 0, bitmap.getWidth() - 1,
                                        bitmap.getHeight() - 1, paint);
                                if (pattern.hatched) {
                                    Bitmap hatchBmp =
                                            BitmapFactory.decodeStream(activity.getAssets().open(pattern.imageFile));
                                    BitmapShader shader = new BitmapShader(hatchBmp,
                                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                    Matrix matrix = new Matrix();
                                    // Halves the tile, so a 64-pixel asset repeats every 32 pixels
                                    // in the swatch.
                                    matrix.setScale(.5f, .5f);
                                    shader.setLocalMatrix(matrix);
                                    paint.setShader(shader);
                                    paint.setStyle(Paint.Style.FILL);
                                    // Inset by one pixel so the tiled fill leaves the outline
                                    // visible.
                                    canvas.drawRect(1, 1, bitmap.getWidth() - 2,
                                            bitmap.getHeight() - 2, paint);
                                }
                            } else {
                                paint.setStyle(Paint.Style.FILL);
                                canvas.drawRect(0, 0, bitmap.getWidth() - 1,
                                        bitmap.getHeight() - 1, paint);
                            }
                            swatchImage.setImageDrawable(new BitmapDrawable(activity.getResources(),
                                    bitmap));
                        } catch (Exception e) {
                            // Any failure, such as an unreadable asset, leaves the swatch without
                            // an image instead of aborting the dialog.
                            e.printStackTrace();
                        }
                    }
                };
            }

            @Override
            protected void onCancelled() {
                callback.onCancel();
            }

            @Override
            protected PickerSwatch.SelectionListener<HatchPattern> createListener(final AlertDialog dialog) {
                return new PickerSwatch.SelectionListener<HatchPattern>() {
                    @Override
                    public void onSelected(HatchPattern object) {
                        // Reports before dismissing, so callback runs while the dialog is still
                        // open.
                        callback.onResult(object);
                        dialog.dismiss();
                    }
                };
            }
        }.show(activity, R.string.command_hatch_header);
    }

    /**
     * Must be called before any show method; the dialogs use whichever Activity was set last.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
