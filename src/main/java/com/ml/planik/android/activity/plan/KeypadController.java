/*
 * Turns taps on an on-screen keypad into edits of a length typed into a text field, with at most
 * one binary operation (add, subtract, multiply, divide) between two lengths. Each key view's tag
 * reaches onKey through onClick. onKey inserts the key's character at the selection, or lets
 * insertFeetInches pick a feet, space or slash separator, and reparses the whole text with
 * Expression. When an operator is typed after a complete operation, the text becomes the computed
 * result followed by that operator. On "ok" the value is checked, bounded through the listener and
 * the keypad closed. configure sets the unit that formatting, parsing and the unit dialog read, so
 * it has to come first.
 */
package com.ml.planik.android.activity.plan;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import app.core.Geometry;
import app.core.LengthParser;
import app.floorplan.edge.Plan;

import java.text.DecimalFormatSymbols;

import pl.logic.houseplancreator.R;

/**
 * Controller for the plan edit keypad.
 */
public class KeypadController implements View.OnClickListener {
    /**
     * The four operator characters that isOperator checks; onKey uses it to tell whether the key
     * just typed may trigger evaluation of a chained operation.
     */
    private static final char[] OPERATORS = new char[]{'÷', '×', '+', '-'};
    /**
     * Hidden (GONE) for the RAW and ANGLE units; its label is the unit's length pattern.
     */
    private final Button unitButton;
    /**
     * Optional in the layout; like slashButton it is visible only for imperial units.
     */
    private final Button feetButton;
    private final Button slashButton;
    private final EditText input;
    /**
     * Comes from the default locale; the dot key inserts it, and onKey maps it back to '.' before
     * parsing, e.g. "2,5" becomes "2.5".
     */
    private final char decimalSeparator;
    /**
     * Set by configure; allowZero and allowNegative are only checked when "ok" is pressed.
     */
    private boolean allowZero;
    /**
     * Chooses formatPrecise over formatLength in formatValue.
     */
    private boolean fractional;
    private boolean allowNegative;
    /**
     * Null until configure or the unit dialog calls setUnit.
     */
    private Plan.LengthUnit unit;
    private final KeypadListener listener;
    private final Context context;
    /**
     * Pixel minimum applied to every key button, or -1 when aliasButtons is false, which leaves
     * button widths alone.
     */
    private final int minButtonWidth;

    /**
     * Keypad controller requires listener to handle requested action.
     */
    public interface KeypadListener {
        /**
         * Returns current value to be edited.
         */
        double getValue(boolean original);

        /**
         * Applies limits to the entered value.
         */
        double limit(double value);

        /**
         * Closes the keypad.
         */
        void cancel();

        /**
         * Applies a unit change.
         */
        void applyUnit(Plan.LengthUnit value, boolean saveAsDefault);

        /**
         * Handles the Bluetooth key.
         */
        void openBluetooth();
    }

    /**
     * Binds keypad to specified keypad view.
     */
    public KeypadController(Context context, View layout, final KeypadListener listener, boolean aliasButtons) {
        this.context = context;
        this.listener = listener;
        input = (EditText) layout.findViewById(R.id.keys_text);
        input.setFocusable(true);
        input.setCursorVisible(true);

        // findKeyButton reads this field, so it must be set before any button lookup below.
        minButtonWidth = aliasButtons ? context.getResources().getDimensionPixelSize(R.dimen.keyboard_button) : -1;
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

        // All keys share onClick, which passes the view's tag to onKey, so every tag must be a
        // name onKey recognises ("mul", "dot", ...) or a single character such as "7".
        findKeyButton(layout, R.id.keys_0).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_1).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_2).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_3).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_4).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_5).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_6).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_7).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_8).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_9).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_mul).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_div).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_add).setOnClickListener(this);
        findKeyButton(layout, R.id.keys_sub).setOnClickListener(this);

        feetButton = findKeyButton(layout, R.id.keys_feet);
        if (feetButton != null) {
            feetButton.setOnClickListener(this);
        }
        // The slash key is used without a null check, so the layout must contain it; setUnit also
        // toggles its visibility.
        slashButton = findKeyButton(layout, R.id.keys_slash);
        slashButton.setOnClickListener(this);
        findKeyButton(layout, R.id.keys_dot).setOnClickListener(this);

        findKeyButton(layout, R.id.keys_del).setOnClickListener(this);
        // bindButton tolerates absent buttons, unlike the direct setOnClickListener calls above.
        bindButton(layout, R.id.keys_ok);
        bindButton(layout, R.id.keys_cancel);
        ImageButton bluetooth = (ImageButton) layout.findViewById(R.id.keys_bluetooth);
        if (bluetooth != null) {
            bluetooth.setOnClickListener(this);
            // getDefaultAdapter returns null on devices without Bluetooth, and then the key is
            // removed from the layout.
            bluetooth.setVisibility(BluetoothAdapter.getDefaultAdapter() == null ? View.GONE : View.VISIBLE);
        }
        unitButton = findKeyButton(layout, R.id.keys_unit);
        unitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final TypedArray units = context.getResources().obtainTypedArray(R.array.unitsValues);
                // Searches unitsValues from the end for the current unit code; idx ends at -1 when
                // nothing matches, or when the code is null, and the dialog then opens with no
                // item checked.
                int idx = units.length() - 1;
                while (idx >= 0) {
                    String value = units.getString(idx);
                    if (unit.code != null && unit.code.equals(value)) {
                        break;
                    }
                    idx--;
                }
                // TypedArrays must be recycled after use; the OK handler below obtains its own
                // copy for the same reason.
                units.recycle();
                // No item listener is given: the checked row is only tracked by the dialog's list
                // view and read when OK is pressed.
                new AlertDialog.Builder(context).setTitle(R.string.keyboard_unit_title).setSingleChoiceItems(R.array.unitsLabels, idx, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // The position is -1 when no row was checked, and the unit then
                                // stays unchanged.
                                int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                TypedArray units1 = context.getResources().obtainTypedArray(R.array.unitsValues);
                                if (pos >= 0) {
                                    // Passing true stores the unit as the default in preferences
                                    // and notifies the listener.
                                    setUnit(Plan.LengthUnit.fromCode(units1.getString(pos)), true);
                                }
                                units1.recycle();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });
        // hide keyboard on click
        input.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(input.getWindowToken(), 0);
                } catch (Exception e) {
                    // quietly forget
                }
            }
        });
        // Returning true consumes the long press, so the field's default long-press handling does
        // not run after selecting everything.
        input.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                selectAllText();
                return true;
            }
        });
    }

    /**
     * Configures the unit and input rules, then focuses the input and selects its text.
     */
    public void configure(Plan.LengthUnit unit, boolean fractional, boolean allowZero, boolean allowNegative) {
        // The flags are stored before setUnit because setUnit formats the reloaded value, and
        // formatValue reads fractional.
        this.fractional = fractional;
        this.allowZero = allowZero;
        this.allowNegative = allowNegative;
        // Passing false applies the unit without saving it as the default; it also replaces the
        // field text with the listener's original value.
        setUnit(unit, false);
        try {
            input.requestFocus();
        } catch (Exception e) {
            // quietly forget
        }
        // Selecting the whole text lets the first key pressed replace the shown value.
        selectAllText();
    }

    /**
     * Finds key button, disables its text transformation and applies the minimum width if one is set.
     */
    private Button findKeyButton(View layout, final int id) {
        Button result = (Button) layout.findViewById(id);
        if (result != null) {
            // A null transformation shows the label text exactly as set, so theme styling such as
            // all-caps does not alter labels like the unit pattern.
            result.setTransformationMethod(null);
            // Both the View and the TextView minimum widths are set, because either one can limit
            // how narrow the button gets.
            if (minButtonWidth > 0) {
                result.setMinimumWidth(minButtonWidth);
                result.setMinWidth(minButtonWidth);
            }
        }
        return result;
    }

    private String formatValue(double v) {
        return fractional ? unit.formatPrecise(v) : unit.formatLength(v);
    }

    private static boolean isOperator(char c) {
        for (final char op : OPERATORS) {
            if (op == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the parsed length, or -1 if it can't be parsed.
     */
    private double evaluate(String expression) {
        // Any parse exception becomes -1, so callers get a number back and never an exception.
        try {
            return LengthParser.parseLength(expression, unit);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Handles the feet/inch keys: returns the separator to insert, or 0 if nothing is to be inserted.
     * A separator right before the cursor may be replaced by the next allowed one instead.
     */
    private static char insertFeetInches(char token, StringBuilder r, Editable formulaSb, int pos) {
        // Tokens other than 'f' and 'i' pass through unchanged; the feet key itself arrives here
        // as 'f'.
        if ('i' != token && 'f' != token) {
            return token;
        }

        // The order feet ('), space, slash is the order separators may appear in, e.g. 5' 3/4.
        // Feet is allowed only for the feet key ('f'); an 'i' token can yield only space or slash.
        boolean[] allowedSeparators = new boolean[]{token == 'f', true, true};
        boolean digits = false;
        // Scans back from the cursor to the nearest operator, so only the current operand counts.
        // The character right before the cursor is not marked as used, because it may be a
        // separator that gets cycled below.
        for (int i = pos-1; i >= 0; i--) {
            char c = r.charAt(i);
            digits |= Character.isDigit(c);
            if (c == '+' || c == '-' || c == '×' || c == '÷') {
                break;
            }
            if (i != pos-1) {
                if (c == '\'') {
                    allowedSeparators[0] = false;
                } else if (c == ' ') {
                    allowedSeparators[1] = false;
                } else if (c == '/') {
                    allowedSeparators[2] = false;
                }
            }
        }

        if (!digits) {
            // Starting with fraction/f/i is not allowed
            return 0;
        }

        final char[] separators = {'\'', ' ', '/'};
        // A later separator rules out the earlier ones: after a slash no space may follow, and
        // without a space no feet mark may follow. For example, with "5'3 1" and the feet key,
        // space and feet are used, so '/' is returned.
        if (!allowedSeparators[2]) {
            allowedSeparators[1] = false;
        }
        if (!allowedSeparators[1]) {
            allowedSeparators[0] = false;
        }

        // check token previous to the cursor
        char prev = 0;
        if (pos > 0) {
            prev = r.charAt(pos-1);
        }
        // Repeated presses cycle the separator just typed to the next allowed one, wrapping
        // around. With "5'" the feet key turns it into "5 ", then "5/", then "5'" again. Both the
        // copy r and the live field are rewritten so that the two stay in step.
        for (int i = 0; i < 3; i++) {
            if (separators[i] == prev) {
                for (int j = 3; j > 0; j--) {
                    if (++i == 3) {
                        i = 0;
                    }
                    if (allowedSeparators[i]) {
                        r.replace(pos-1, pos, String.valueOf(separators[i]));
                        formulaSb.replace(pos-1, pos, String.valueOf(separators[i]));
                        return 0;
                    }
                }
                // no other separator is allowed
                return 0;
            }
        }

        // Otherwise the first allowed separator is returned, e.g. "5" gives '\'' for the feet key
        // and ' ' for 'i'.
        for (int i = 0; i < 3; i++) {
            if (allowedSeparators[i]) {
                return separators[i];
            }
        }
        return 0;
    }

    /**
     * Binds keypad to specified button view.
     */
    private void bindButton(View layout, int id) {
        View button = findKeyButton(layout, id);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    /**
     * Selects all text in the input field.
     */
    private void selectAllText() {
        try {
            // select text for easy replacement
            input.setSelection(0, input.getText().length());
        } catch (RuntimeException e) {
            // quietly forget
        }
    }

    /**
     * Changes unit system used in this keypad.
     */
    private void setUnit(Plan.LengthUnit unit, boolean makeDefault) {
        // The unit is stored before anything else because the visibility, label and formatting
        // steps below all read it.
        this.unit = unit;
        if (feetButton != null) {
            // INVISIBLE keeps the key's place in the grid, while the unit key uses GONE and gives
            // its space up.
            feetButton.setVisibility(unit.imperial ? View.VISIBLE : View.INVISIBLE);
        }
        slashButton.setVisibility(unit.imperial ? View.VISIBLE : View.INVISIBLE);
        unitButton.setVisibility(unit != Plan.LengthUnit.RAW && unit != Plan.LengthUnit.ANGLE ? View.VISIBLE : View.GONE);
        unitButton.setText(unit.lengthPattern);
        // Switching units drops whatever was typed and shows the listener's original value
        // formatted in the new unit.
        double value = listener.getValue(true);
        setValue(value, false);
        input.setText(formatValue(value));
        // Only the unit dialog passes true; apply() writes the "units" preference without blocking
        // the UI thread.
        if (makeDefault) {
            listener.applyUnit(unit, true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("units", unit.code);
            edit.apply();
        }
    }

    /**
     * Takes input from a key button in this keypad. Handles: number buttons, separators, operators, backspace,
     * bluetooth, cancel, ok. It does not support parenthesis.
     *
     * @param action tag descriptor assigned in XML layout
     */
    public void onKey(String action) {
        // The start can lie after the end for a backward selection; the branches below treat that
        // case like a caret at selStart.
        int selStart = input.getSelectionStart();
        int selEnd = input.getSelectionEnd();
        // This is the field's live Editable, so replacing text in it changes the input directly;
        // r, built below, is a copy used to assemble the text to be parsed.
        Editable formulaSb = input.getText();
        // token to output
        char t = 0;
        boolean ok = false;
        if ("cancel".equals(action)) {
            listener.cancel();
        } else if ("ok".equals(action)) {
            ok = true;
        } else if ("del".equals(action)) {
            // With no forward selection, one character before selStart is deleted; at position 0
            // nothing happens.
            if (selStart == selEnd || selStart >= selEnd) {
                // nothing or trim
                if (selStart > 0) {
                    formulaSb.replace(selStart - 1, selStart, "");
                }
            } else {
                // selection
                formulaSb.replace(selStart, selEnd, "");
            }
        } else if ("bluetooth".equals(action)) {
            listener.openBluetooth();
        } else {
            // translate key tag to a character
            if ("dot".equals(action)) {
                t = decimalSeparator;
            } else if ("feet".equals(action)) {
                t = 'f';
            } else if ("mul".equals(action)) {
                t = '×';
            } else if ("div".equals(action)) {
                t = '÷';
            } else if ("add".equals(action)) {
                t = '+';
            } else if ("sub".equals(action)) {
                t = '-';
            } else {
                t = action.charAt(0);
            }
        }

        // The snapshot is taken after any deletion above, so the parse sees the text as it is now.
        StringBuilder r = new StringBuilder(input.getText().toString());
        if (t != 0) {
            // Normalises the selection and clamps it to the text, so the replace and append calls
            // below stay in range.
            if (selEnd < selStart) {
                selEnd = selStart;
            }
            if (selStart > r.length()) {
                selStart = r.length();
            }
            t = insertFeetInches(t, r, formulaSb, selStart);
            if (t != 0) {
                // The same insertion is made into the live field further down, once evaluation
                // shows the key is to be kept; r lets the text be checked with the key already in
                // place.
                if (selStart >= r.length()) {
                    r.append(t);
                } else {
                    r.replace(selStart, selEnd, String.valueOf(t));
                }
            }
        }

        // The degree sign is dropped and the locale's decimal separator becomes '.', so Expression
        // and LengthParser see one fixed format.
        Expression exp = new Expression(r.toString().trim().replaceAll("°", "").replace(decimalSeparator, '.'));
        // An invalid text rejects the key, since it is never written into the field; only "ok"
        // reports the error, e.g. typing '×' into an empty field just does nothing.
        if (exp.invalid) {
            if (ok) {
                Toast.makeText(context, R.string.validate_error_parse, Toast.LENGTH_LONG).show();
            }
        } else {
            double limited = 0;
            // The single-operand path runs when the expression is incomplete, or when "ok" was not
            // pressed and the key was not an operator typed at the end. For example, "3+2"
            // followed by '+' at the end gives r = "3+2+" and takes the evaluation branch instead.
            if ((!ok && (selStart != input.length() || !isOperator(t))) || !exp.isComplete()) {
                if (ok) {
                    t = 0;
                    // single operand
                    double v1 = evaluate(exp.leftOperand) * (exp.negated[0] ? -1 : 1);
                    limited = v1;
                }
            } else if (!exp.isValidOperation()) {
                // Multiplying or dividing two operands that both carry feet or inch marks is
                // refused; ok is cleared so the keypad stays open, and the key is dropped.
                Toast.makeText(context, R.string.validate_error_imp_mult, Toast.LENGTH_LONG).show();
                t = 0;
                ok = false;
            } else {
                double v1 = evaluate(exp.leftOperand) * (exp.negated[0] ? -1 : 1);
                double v2 = evaluate(exp.rightOperand) * (exp.negated[1] ? -1 : 1);

                double result;
                switch (exp.operator) {
                case '+':
                    result = v1 + v2;
                    break;
                case '-':
                    result = v1 - v2;
                    break;
                case '×':
                    // For × and ÷ the second operand is divided by unit.factor, so it acts as a
                    // plain multiplier or divisor rather than a second length; + and - combine the
                    // parsed values directly.
                    result = v1 * v2 / unit.factor;
                    break;
                case '÷':
                    result = v1 / ((v2) / unit.factor);
                    break;
                default:
                    result = 0;
                }
                limited = result;
                t = 0;
                // For a chained operator the field becomes the result followed by that operator,
                // e.g. "3+2+" turns into the formatted 5 and "+", ready for the next operand.
                if (!ok) {
                    formulaSb.replace(0, formulaSb.length(), formatValue(result));
                    formulaSb.replace(formulaSb.length(), formulaSb.length(), String.valueOf(exp.rightSideOp));
                }
            }

            if (ok) {
                // The zero and negative rules apply to the final value, whether it came from one
                // operand or from an operation.
                if ((limited < 0 && !allowNegative) || (limited == 0 && !allowZero)) {
                    Toast.makeText(context, R.string.validate_error_negzero, Toast.LENGTH_LONG).show();
                } else {
                    // The listener bounds the value first, and the result is then capped at 10000.
                    double bounded = listener.limit(limited);
                    if (bounded > 10000) {
                        bounded = 10000;
                    }
                    String s = formatValue(bounded);
                    // When bounding changed the value enough to alter its formatted text, the
                    // bounded value is shown selected and the keypad stays open. For example,
                    // 12000 capped to 10000 is shown, and a second "ok" then closes it.
                    if (!Geometry.isZero(bounded - limited) && !formatValue(limited).equals(s)) {
                        input.setText(s);
                        input.setSelection(0, s.length());
                        Toast.makeText(context, R.string.validate_error_invalid, Toast.LENGTH_LONG).show();
                    } else {
                        // OK
                        listener.cancel();
                    }
                }
            }

            // Only a token that survived evaluation is written into the live field, at the same
            // selection that was used for r.
            if (t != 0) {
                if (selStart >= formulaSb.length()) {
                    formulaSb.append(t);
                } else {
                    formulaSb.replace(selStart, selEnd, String.valueOf(t));
                }
                // update cursor
                if (selStart != selEnd) {
                    // After a range is replaced by one character, the cursor is put right after
                    // that character.
                    input.setSelection(selStart + 1);
                }
            }
        }
    }

    @Override public void onClick(View v) {
        // Every view bound to this listener must have a tag, because its string form is the key
        // action.
        onKey(v.getTag().toString());
    }

    /**
     * Sets input value.
     *
     * @param autoOk when set to TRUE, validates the value and close.
     */
    public void setValue(double v, boolean autoOk) {
        // Needs a unit set, because formatValue reads it.
        input.setText(formatValue(v));
        if (autoOk) {
            // Runs the same validation as the OK key, which may close the keypad or show an error
            // instead.
            onKey("ok");
        }
    }

    /**
     * Parsed mathematical formula. Parses out operands, their negation status, operator and
     * actions done on the right operand for the repeat operation.
     */
    private static class Expression {
        /**
         * Index 0 is the left operand and index 1 the right one; these track feet and inch marks
         * for isValidOperation.
         */
        boolean[] feetSeen = new boolean[2];
        boolean[] inchSeen = new boolean[2];
        /**
         * Set by a leading '-'; onKey multiplies the evaluated operand by -1 when set.
         */
        private boolean[] negated = new boolean[2];
        /**
         * Zero while no operator has followed the left operand.
         */
        private char operator;
        /**
         * Null when the operand never started, e.g. rightOperand for "3+".
         */
        private String leftOperand;
        private String rightOperand;
        /**
         * An operator typed after a complete right operand, e.g. '+' in "3+2+", kept for chaining.
         */
        char rightSideOp;
        private boolean invalid;

        private Expression(String parsed) {
            // operand start and end positions
            int[] s = new int[]{-1, -1};
            int[] e = new int[2];
            boolean[] dot = new boolean[2];
            boolean[] slash = new boolean[2];
            boolean[] space = new boolean[2];

            int part = 0;
            // states: 0 - new, 1 - left, 2 - right start, 3 - right
            int state = 0;
            for (int i = 0; i < parsed.length(); i++) {
                char c = parsed.charAt(i);
                switch (state) {
                // Leading '+' signs are skipped and one '-' negates the operand, so "-5" is valid
                // and "--5" is invalid. The first other character starts the operand; a leading
                // '.' is noted so that a second dot is refused.
                case 0:
                    if (c == ' ' || c == '"' || c == '\'') {
                        // can't start with a separator
                        invalid = true;
                        return;
                    } else if (c == '-') {
                        // negation
                        if (negated[part]) {
                            // can't join
                            invalid = true;
                            return;
                        }
                        negated[part] = true;
                    } else if (c == '+') {
                        // ignore
                    } else if (c == '×' || c == '÷' || c == '/') {
                        // operation forbidden
                        invalid = true;
                        return;
                    } else {
                        dot[part] = (c == '.');
                        s[part] = i;
                        e[part] = i;
                        state = 1;
                    }
                    break;
                case 1:
                    // Each separator (space, dot, feet, inch, slash) may appear only once per
                    // operand; markSeen flags the second one and parsing stops.
                    if (c == ' ') {
                        if (markSeen(space, part)) {
                            return;
                        }
                        e[part] = i;
                    } else if (c == '-' || c == '+' || c == '×' || c == '÷') {
                        // move right
                        part = 1;
                        operator = c;
                        state = 2;
                    } else if (c == '.') {
                        if (markSeen(dot, part)) {
                            return;
                        }
                        e[part] = i;
                    } else if (c == '\'') {
                        // left feet
                        if (markSeen(feetSeen, part)) {
                            return;
                        }
                        e[part] = i;
                    } else if (c == '"') {
                        // left inch
                        if (markSeen(inchSeen, part)) {
                            return;
                        }
                        e[part] = i;
                    } else if (c == '/') {
                        // fraction slash
                        if (markSeen(slash, part)) {
                            return;
                        }
                        e[part] = i;
                    } else {
                        // left
                        if (inchSeen[part]) {
                            // number after inches
                            invalid = true;
                            return;
                        }
                        e[part] = i;
                    }
                    break;
                case 2:
                    // Right after an operator only a single '-' may negate the right operand, and
                    // not after subtraction: "5×-2" and "5+-2" are valid, while "5--2" and "5+ 2"
                    // are invalid.
                    if (c == ' ' || c == '"' || c == '\'' || c == '+') {
                        // wrong number
                        invalid = true;
                        return;
                    } else if (c == '-') {
                        // negation
                        if (operator == '-') {
                            // a negated operand is not allowed after subtraction
                            invalid = true;
                            return;
                        }
                        if (negated[part]) {
                            // can't join
                            invalid = true;
                            return;
                        }
                        negated[part] = true;
                    } else if (c == '×' || c == '÷' || c == '/') {
                        // operation forbidden
                        invalid = true;
                        return;
                    } else {
                        dot[part] = (c == '.');
                        s[part] = i;
                        e[part] = i;
                        state = 3;
                    }
                    break;
                case 3:
                    if (c == '-' || c == '+' || c == '×' || c == '÷') {
                        // repeat op
                        if (i != parsed.length()-1) {
                            invalid = true;
                            return;
                        }
                        rightSideOp = c;
                    } else if (c == ' ') {
                        if (markSeen(space, part)) {
                            return;
                        }
                        e[part] = i;
                    } else if (c == '.') {
                        if (markSeen(dot, part)) {
                            return;
                        }
                        e[part] = i;
                    } else if (c == '\'') {
                        // right feet
                        if (markSeen(feetSeen, part)) {
                            return;
                        }
                        e[part] = i;
                    } else if (c == '"') {
                        // right inch
                        if (markSeen(inchSeen, part)) {
                            return;
                        }
                        e[part] = i;
                    } else if (c == '/') {
                        // fraction slash
                        if (markSeen(slash, part)) {
                            return;
                        }
                        e[part] = i;
                    } else {
                        // right
                        if (inchSeen[part]) {
                            // number after inch
                            invalid = true;
                            return;
                        }
                        e[part] = i;
                    }
                    break;
                }
            }

            // Math.min keeps the substring end within the string.
            leftOperand = s[0] < 0 ? null : parsed.substring(s[0], Math.min(e[0] + 1, parsed.length()));
            rightOperand = s[1] < 0 ? null : parsed.substring(s[1], Math.min(e[1] + 1, parsed.length()));
        }

        /**
         * Marks the occurrence of a token in the given part. A repeated occurrence makes the expression invalid.
         *
         * @return true if the token has been seen before.
         */
        private boolean markSeen(boolean[] ary, int index) {
            // Repeated separators are detected here, e.g. a second dot in "1.2.3" returns true and
            // makes the expression invalid.
            invalid = ary[index];
            ary[index] = true;
            return invalid;
        }

        /**
         * @return True if the operator and both operands are present.
         */
        public boolean isComplete() {
            // Text ending in an operator, such as "3+", is incomplete, so onKey treats it as a
            // single operand.
            return operator != 0 && leftOperand != null && rightOperand != null //
                    && leftOperand.length() > 0 && rightOperand.length() > 0;
        }

        /**
         * Checks if operands allow the operation to be performed.
         */
        boolean isValidOperation() {
            // Feet or inch marks on both sides of × or ÷ are refused, e.g. 5'×3' is refused while
            // 5'×3 is accepted; + and - always pass.
            if (operator == '×' || operator == '÷') {
                if ((feetSeen[0] || inchSeen[0]) && (feetSeen[1] || inchSeen[1])) {
                    // both operands carry imperial units
                    return false;
                }
            }
            return true;
        }
    }
}
