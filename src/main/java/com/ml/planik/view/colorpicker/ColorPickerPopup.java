/*
 * Presents the HSV color picker either as a floating popup next to an anchor view or, with a null
 * anchor, as plain content for a dialog. It owns an HsvColorModel, which calls back through
 * PickerView to convert HSV to RGB and to bind its two palette boxes to the layout's PaletteViews.
 * Copy and paste buttons move the current color through the system clipboard as hex text, and the
 * paste button is shown only when readClipboardColor can parse the clipboard. The popup field
 * doubles as the showing flag: show4 creates it and onDismiss clears it.
 */
package com.ml.planik.view.colorpicker;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.core.ColorUtils;

import pl.logic.houseplancreator.R;

public class ColorPickerPopup implements PopupWindow.OnDismissListener, HsvColorModel.PickerView
{
	private final HsvColorModel picker;
	private final View contentView;
	private final View anchor;
	private final HsvColorModel.SelectionListener listener;
	private PopupWindow popup;
	/**
	 * Scratch HSV buffer shared by setColor and by color-name parsing in readClipboardColor.
	 */
	private final float[] hsv = new float[3];
	private final Button pasteButton;
	private final Context context;

	public ColorPickerPopup(Context context, View anchor, HsvColorModel.SelectionListener listener)
	{
		super();
		this.context = context;
		this.anchor = anchor;
		// Without an anchor the dialog layout is used and no shadow background is set.
		this.contentView = View.inflate(context, anchor == null ? R.layout.hsvpicker_dialog : R.layout.hsvpicker, null);
		if (anchor != null)
			contentView.setBackgroundResource(R.drawable.shadow_box);

		int paletteTileSize = context.getResources().getDimensionPixelSize(R.dimen.paletteTile);
		this.picker = new HsvColorModel(this, paletteTileSize, listener);
		this.listener = listener;
		Button copyButton = ((Button) contentView.findViewById(R.id.hsvpicker_copy));
		copyButton.setVisibility(View.VISIBLE);
		copyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View b)
			{
				// Alpha is dropped and toHexString omits leading zeros, so pure blue copies as
				// "ff".
				String hex = Integer.toHexString(toColor(picker.getHsv()) & 0xffffff);
				if (copyToClipboard(hex))
				{
					// A successful copy shows the paste button at once, since the clipboard now
					// holds a parseable color.
					pasteButton.setVisibility(View.VISIBLE);
					Toast.makeText(ColorPickerPopup.this.context, R.string.colorpicker_copy_message, Toast.LENGTH_SHORT)
						.show();
				}
				else
					Toast.makeText(ColorPickerPopup.this.context, R.string.colorpicker_copy_error, Toast.LENGTH_SHORT)
						.show();
			}
		});
		this.pasteButton = ((Button) contentView.findViewById(R.id.hsvpicker_paste));
		pasteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View b)
			{
				int n = readClipboardColor();
				if (n != -1)
				{
					// The listener is told first, then the picker jumps to the pasted color.
					listener.onColorSelected(n);
					setColor(n);
				}
			}
		});
	}

	/**
	 * Returns a 24-bit RGB value, or -1 when nothing parses; -1 cannot clash with a result,
	 * because results are masked to 0xffffff. It accepts a color name known to ColorUtils, or hex
	 * with an optional leading '#'; "#FF8000aa" is cut to "FF8000" and gives 0xff8000.
	 */
	private int readClipboardColor()
	{
		String paste = null;
		CharSequence csPaste = readClipboardText();
		if (csPaste != null && csPaste.length() >= 1)
		{
			paste = csPaste.toString().trim();
			if (paste.length() <= 0)
				return -1;
			if (ColorUtils.parseColorName(paste, hsv))
				return toColor(hsv);
			if (paste.charAt(0) == '#')
				paste = paste.substring(1);
			if (paste.length() > 6)
				paste = paste.substring(0, 6);
			// A lone "#" leaves nothing to parse.
			if (paste.length() < 1)
				return -1;
			// make sure it's hex
			for (int i = 0; i < paste.length(); ++i)
				if (Character.digit(paste.charAt(i), 0x10) == -1)
					return -1;
			int i = Integer.parseInt(paste, 0x10);
			return i & 0xffffff;
		}
		return -1;
	}

	/**
	 * Reads only plain-text or HTML clips, and only their first item; any exception yields null.
	 */
	private CharSequence readClipboardText()
	{
		CharSequence s = null;
		try
		{
			ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager != null)
			{
				if (clipboardManager.hasPrimaryClip())
				{
					ClipDescription primaryClip = clipboardManager.getPrimaryClipDescription();
					if (primaryClip != null
						&& (primaryClip.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || primaryClip
							.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)))
					{
						ClipData clip = clipboardManager.getPrimaryClip();
						if (clip != null && clip.getItemCount() >= 1)
							s = clip.getItemAt(0).getText();
					}
				}
			}
		}
		catch (Exception e)
		{
			// this is not critical at all
		}
		return s;
	}

	/**
	 * Returns false when no clipboard service is available or setting the clip throws.
	 */
	private boolean copyToClipboard(String string)
	{
		try
		{
			ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Color", string);
			if (clipboardManager != null)
			{
				clipboardManager.setPrimaryClip(clip);
				return true;
			}
		}
		catch (Exception e)
		{
			// this is not critical at all
		}
		return false;
	}

	@Override
	public int toColor(float[] a)
	{
		// Drops the alpha byte so that colors are handled as plain RGB.
		return Color.HSVToColor(a) & 0xffffff;
	}

	@Override
	public void onColorChanged(int color)
	{
		// not used
	}

	@Override
	public void bindBoxes(PaletteBox hueRing, PaletteBox squareBox)
	{
		// Binds the model's hue ring and saturation/value square to the layout's views, which
		// attach themselves as the boxes' drawing surfaces.
		final PaletteView pv = ((PaletteView) contentView.findViewById(R.id.hsvpicker_h));
		final PaletteView sv = ((PaletteView) contentView.findViewById(R.id.hsvpicker_sv));
		pv.setBox(hueRing);
		sv.setBox(squareBox);
	}

	public void dismiss()
	{
		if (popup != null)
		{
			popup.dismiss();
		}
	}

	/**
	 * True from show4 until the popup is dismissed.
	 */
	public boolean isShowing()
	{
		return popup != null;
	}

	public void updatePasteButton()
	{
		// Refreshed only while the popup is showing or in dialog mode.
		if (popup != null || anchor == null)
			pasteButton.setVisibility(readClipboardColor() == -1 ? View.GONE : View.VISIBLE);
	}

	public View getView()
	{
		updatePasteButton();
		return contentView;
	}

	public void setColor(int c)
	{
		// Splits the packed RGB into channels; alpha bits are ignored.
		Color.RGBToHSV((c >> 16) & 0xff, (c >> 8) & 0xff, (c) & 0xff, hsv);
		picker.setHsv(hsv[0], hsv[1], hsv[2]);

	}

	@Override
	public void onDismiss()
	{
		// Clearing the field lets the next show4 create a fresh popup.
		popup = null;
		listener.onDismissed();
	}

	/**
	 * On a popup that is already showing, only the paste button and the color are updated. A new
	 * popup is placed with a 20 dp horizontal offset from the gravity edge and the given vertical
	 * offset.
	 */
	public void show4(int color, int gravity, int yOffset)
	{
		boolean created = popup == null;
		if (created)
		{
			popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				false);
			popup.setOnDismissListener(this);
		}
		updatePasteButton();
		setColor(color);
		if (created)
		{
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources()
				.getDisplayMetrics());
			popup.showAtLocation(anchor, gravity, margin, yOffset);
		}
	}
}
