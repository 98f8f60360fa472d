/*
 * Models a crack item whose CrackType sets the zigzag direction, the fixed cross-size, the symbol
 * label and whether it snaps. The type is read from the "conf" property and written back to
 * attributes as its integer code. Both reading properties and setCrackType rebuild the handles so
 * they follow the new size limits.
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.RenderStyle;
import java.util.Map;
import pl.logic.houseplancreator.R;

public class CrackStuff extends Furniture {

	private CrackType crackType = CrackType.HELITECH_HORIZONTAL;

	CrackStuff(int modelId) {
		super(modelId);
	}

	@Override
	public double defaultBottom() {
		return 249.0;
	}

	@Override
	public boolean isSnappable() {
		return crackType.flagged;
	}

	@Override
	public double defaultTop() {
		return 250.0;
	}

	@Override
	protected void readProperties(Map<String, String> e) {
		crackType = CrackType.fromCode(Geometry.parseInt(e.get("conf")));
		createHandles();
	}

	@Override
	public double computeExtent() {
		return 1.0;
	}

	@Override
	protected void drawShape(RenderStyle drawStyle) {
		int count;
		double divisor;
		if (crackType.horizontal) {
			// Segment count follows the aspect ratio. For a 50 by 5.08 horizontal crack,
			// 50/5.08*0.70 is about 6.89, so ceil gives 7 segments with a pitch of 50/7, about
			// 7.14.
			divisor = width / height * 0.70;
		} else {
			divisor = height / width * 0.70;
		}
		count = (int) Math.ceil(divisor);
		double pitch = crackType.horizontal ? width / count : height / count;
		startPoint(setPoint(tempPoint, 0, 0, 0, 0, 0, 0));

		// Zigzag line along the crack direction
		double offset;
		for (int i = 0; i < count; i++) {
			offset = i * pitch;
			if (crackType.horizontal) {
				// Each segment goes to its midpoint on the opposite edge (fraction 1), then back
				// to the starting edge (fraction 0) at its end.
				moveTo(setPoint(tempPoint, offset + pitch / 2.0, 0, 0, 0, 0, 1));
				moveTo(setPoint(tempPoint, offset + pitch, 0, 0, 0, 0, 0));
			} else {
				moveTo(setPoint(tempPoint, 0, 0, 1, offset + pitch / 2.0, 0, 0));
				moveTo(setPoint(tempPoint, 0, 0, 0, offset + pitch, 0, 0));
			}
		}
	}

	public void setCrackType(CrackType crackType) {
		// Handles are rebuilt only when the type actually changes.
		if (crackType == this.crackType) {
			return;
		}
		this.crackType = crackType;
		createHandles();
	}

	@Override
	public void readAttributes(Map<String, String> attrs) {
		super.readAttributes(attrs);
		attrs.put("conf", Geometry.formatInt(crackType.code));
	}

	@Override
	public double getMaxHeight() {
		// Both types have a non-negative spacing, so the cross dimension is pinned, with min equal
		// to max: 5.08 tall when horizontal, 7.62 wide when vertical. The other dimension ranges
		// from 0.1 to 10000.
		return crackType.horizontal && crackType.spacing >= 0 ? crackType.spacing : 10000;
	}

	@Override
	public double getMaxWidth() {
		return !crackType.horizontal && crackType.spacing >= 0 ? crackType.spacing : 10000;
	}

	@Override
	public double getMinHeight() {
		return crackType.horizontal && crackType.spacing >= 0 ? crackType.spacing : 0.1;
	}

	@Override
	public double getMinWidth() {
		return !crackType.horizontal && crackType.spacing >= 0 ? crackType.spacing : 0.1;
	}

	@Override
	public int getSymbolId() {
		return crackType.labelRes;
	}

	public enum CrackType {

		HELITECH_HORIZONTAL(0, R.string.command_stuff_helitech_hcrack, true, 5.08, false),
		HELITECH_VERTICAL(1, R.string.command_stuff_helitech_vcrack, false, 7.62, false);

		final int code;

		final int labelRes;

		final boolean horizontal;

		final double spacing;

		/**
		 * Returned by isSnappable; both constants set it to false.
		 */
		final boolean flagged;

		CrackType(int code, int labelRes, boolean horizontal, double spacing, boolean flagged) {
			this.code = code;
			this.labelRes = labelRes;
			this.horizontal = horizontal;
			this.spacing = spacing;
			this.flagged = flagged;
		}

		static CrackType fromCode(int code) {
			for (CrackType value : values()) {
				if (value.code == code) {
					return value;
				}
			}
			// An unknown code falls back to the horizontal type.
			return HELITECH_HORIZONTAL;
		}

	}

}
