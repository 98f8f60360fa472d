/*
 * Offers dimension-text font sizes as display labels, reports the current one as an index into
 * them, and applies a new size by index together with a settings store. DimOption holds a fixed
 * value table for each option and builds display strings from it on first request, using the
 * OptionValueFormat that each option was created with.
 */
package app.floorplan.edge;

import app.command.Settings2;

import java.util.Locale;

public interface DimTextSettings {

    String[] getFontSizeLabels();

    int getHeightLabelRes();

    int getFontSizeIndex();

    void applyFontSize(int index, Settings2 settings2);

    enum DimOption {
        /**
         * The values ascend, so each size has one position and an index maps to exactly one size;
         * labels show the numbers unchanged.
         */
        FONT_SIZE(new int[] { 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 33, 35, 37, 39, 41, 43, 46, 51, 56, 63, 77, 100, 150, 200, 250, 300 }, OptionValueFormat.INTEGER),
        HATCH_SCALE(new int[] { 1, 2, 5, 10, 20, 50 }, OptionValueFormat.SINGLE),
        TRANSPARENCY(new int[] { 0, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 95 }, OptionValueFormat.PERCENT);

        public final int[] values;
        private final OptionValueFormat formatter;
        /**
         * Filled on the first getLabels call and then returned as the same array on every later
         * call, so all callers share one array.
         */
        private String[] labelCache;

        private DimOption(final int[] values, final OptionValueFormat formatter) {
            this.values = values;
            this.formatter = formatter;
        }

        public String[] getLabels() {
            if (labelCache == null) {
                labelCache = new String[values.length];
                for (int i = 0; i < values.length; ++i) {
                    labelCache[i] = formatter.format(values[i]);
                }
            }
            return labelCache;
        }
    }

    enum OptionValueFormat {
        INTEGER() {
            @Override
            String format(final int value) {
                return String.valueOf(value);
            }
        },
        SINGLE() {
            @Override
            String format(final int value) {
                // Values are stored in tenths: 5 becomes "0.5" and 20 becomes "2.0"; the English
                // locale keeps a dot as the decimal separator.
                return String.format(Locale.ENGLISH, "%.1f", value / 10.0);
            }
        },
        PERCENT() {
            @Override
            String format(final int value) {
                return String.valueOf(value) + "%";
            }
        };

        abstract String format(final int param1);
    }
}
