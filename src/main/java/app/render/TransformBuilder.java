/*
 * Builds a transform as an ordered list of operations and writes it as an SVG transform list or as
 * a series of PDF cm operators, according to the OutputFormat given at construction. Every rotate,
 * scaleBy and translate call goes through addOp, which drops operations whose parameters are all
 * near zero and folds each one into the previous operation of the same kind, removing both when
 * they cancel. Each of those calls returns the whole transform string built so far. A running
 * product of scale factors is kept apart in s for getScale, and copyFrom deep-copies another
 * builder's operations and scale.
 */
package app.render;

import app.core.Geometry;

import java.util.ArrayList;
import java.util.List;

public class TransformBuilder {
    private final List<TransformOp> ops = new ArrayList<>();
    /**
     * Product of all factors passed to scaleBy, kept even when addOp merges or erases the scale
     * operation.
     */
    private double s = 1;
    private final OutputFormat format;

    public TransformBuilder(OutputFormat format) {
        this.format = format;
    }

    /**
     * copyFrom runs before format is set, which works because copying never writes any output.
     */
    TransformBuilder(TransformBuilder source) {
        copyFrom(source);
        this.format = source.format;
    }

    // skips operations whose parameters are all negligible, otherwise merges with or cancels the previous one
    private void addOp(TransformKind kind, double... params) {
        // Starts true only for a non-empty list, so an operation with no parameters is never
        // dropped; the loop leaves it true only when every parameter is near zero.
        boolean nullOp = params.length != 0;
        for (double p : params) {
            nullOp = Geometry.isZero(p);
            if (!nullOp)
                break;
        }
        if (nullOp) {
            return;
        }
        if (!ops.isEmpty()) {
            // Only the last operation is compared, so translate, rotate, translate stays three
            // entries; a NONE result falls through to the append. Example: translate(3,4) then
            // translate(-3,-4) removes the entry, while translate(3,4) then translate(1,0) merges
            // into (4,4).
            switch (ops.get(ops.size() - 1).classify(kind, params)) {
                case ERASING:
                    ops.remove(ops.size() - 1);
                    return;
                case MERGE:
                    ops.get(ops.size() - 1).accumulate(params);
                    return;
            }
        }
        ops.add(new TransformOp(kind, params));
    }

    /**
     * Parameter arrays are copied because accumulate changes them in place, so later merges in
     * this builder must not alter the source's operations.
     */
    void copyFrom(TransformBuilder source) {
        ops.clear();
        for (TransformOp op : source.ops) {
            double[] params = new double[op.params.length];
            System.arraycopy(op.params, 0, params, 0, op.params.length);
            addOp(op.kind, params);
        }
        this.s = source.s;
    }

    public double getScale() {
        return s;
    }

    String rotate(double angle) {
        // The angle comes in radians and is stored in degrees; SVG writes degrees as they are and
        // the PDF emitter converts them back to radians.
        addOp(TransformKind.ROTATE, Math.toDegrees(angle));
        return toString();
    }

    String scaleBy(double factor) {
        // A factor of exactly 1 is skipped; a factor of 0 still sets s to 0 while addOp drops the
        // operation as negligible.
        if (factor != 1) {
            this.s *= factor;
            addOp(TransformKind.SCALE, factor);
        }
        return toString();
    }

    String translate(double x, double y) {
        addOp(TransformKind.TRANSLATE, x, y);
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < ops.size(); ++i) {
            if (i > 0) result.append(" ");
            ops.get(i).appendTo(result, format);
        }
        return result.toString();
    }

    /**
     * combine decides how two consecutive operations of one kind fold: offsets and angles add,
     * scale and mirror factors multiply.
     */
    enum TransformKind {
        TRANSLATE {
            @Override
            double combine(double accum, double next) {
                return accum + next;
            }
        },
        SCALE {
            @Override
            double combine(double accum, double next) {
                return accum * next;
            }
        },
        ROTATE {
            @Override
            double combine(double accum, double next) {
                return accum + next;
            }
        },
        MIRROR_X {
            @Override
            double combine(double accum, double next) {
                return accum * next;
            }
        },
        MIRROR_Y {
            @Override
            double combine(double accum, double next) {
                return accum * next;
            }
        };

        abstract double combine(double accum, double next);

        void emit(StringBuilder sb, OutputFormat format, double... params) {
            format.write(sb, this, params);
        }

    }

    static final class TransformOp {
        TransformKind kind;
        double[] params;

        TransformOp(TransformKind kind, double... params) {
            this.kind = kind;
            this.params = params;
        }

        /**
         * The cancel test always sums the parameters, even for kinds that combine by multiplying:
         * scale 2 then -2 erases both, while scale 2 then 0.5 merges into scale 1 and stays in the
         * list.
         */
        MergeResult classify(TransformKind kind, double... params) {
            if (this.kind != kind) {
                return MergeResult.NONE;
            }
            for (int i = 0; i < params.length; ++i) {
                if (!Geometry.isZero(this.params[i] + params[i])) {
                    return MergeResult.MERGE;
                }
            }
            return MergeResult.ERASING;
        }

        void accumulate(double... params) {
            for (int i = 0; i < params.length; ++i) {
                this.params[i] = this.kind.combine(this.params[i], params[i]);
            }
        }

        void appendTo(StringBuilder result, OutputFormat format) {
            kind.emit(result, format, params);
        }

        enum MergeResult {
            NONE,
            MERGE,
            ERASING
        }
    }

    private interface OpEmitter {
        void emit(StringBuilder sb, TransformKind kind, double... params);
    }

    public enum OutputFormat {
        /**
         * Writes the lower-case kind name followed by the parameters, comma-separated, in
         * parentheses, so a rotation becomes rotate(...) with its angle in degrees.
         */
        SVG(new OpEmitter() {
            @Override
            public void emit(StringBuilder o, TransformKind k, double... params) {
                o.append(k.name().toLowerCase());
                o.append("(");
                for (int i = 0; i < params.length; ++i) {
                    if (i > 0) o.append(",");
                    o.append(Geometry.formatNumber(params[i], false));
                }
                o.append(")");
            }
        }),
        /**
         * Writes each operation as the six matrix numbers a b c d e f followed by the cm operator.
         */
        PDF(new OpEmitter() {
            @Override
            public void emit(StringBuilder o, TransformKind k, double... params) {
                switch (k) {
                    case MIRROR_X:
                        o.append("-1 0 0 1 0 0");
                        break;
                    case MIRROR_Y:
                        o.append("1 0 0 -1 0 0");
                        break;
                    case ROTATE: {
                        // Here c holds the sine and s the cosine, so the matrix written is cos sin
                        // -sin cos 0 0; at 90 degrees that is 0 1 -1 0 0 0, up to number
                        // formatting.
                        double r = Math.toRadians(params[0]);
                        double c = Math.sin(r);
                        double s = Math.cos(r);
                        o.append(Geometry.formatNumber(s, false)).append(" ")
                                .append(Geometry.formatNumber(c, false)).append(" ")
                                .append(Geometry.formatNumber(-c, false)).append(" ")
                                .append(Geometry.formatNumber(s, false)).append(" 0 0");
                        break;
                    }
                    case SCALE:
                        o.append(Geometry.formatNumber(params[0], false))
                                .append(" 0 0 ").append(Geometry.formatNumber(params[0], false))
                                .append(" 0 0");
                        break;
                    case TRANSLATE:
                        // The offset goes in the last two matrix slots, e and f, with an identity
                        // linear part.
                        o.append("1 0 0 1 ").append(Geometry.formatNumber(params[0], false))
                                .append(" ").append(Geometry.formatNumber(params[1], false));
                        break;
                }
                // This trailing space plus the space toString puts between operations leaves two
                // spaces between PDF entries.
                o.append(" cm ");
            }
        });

        private final OpEmitter emitter;

        OutputFormat(OpEmitter emitter) {
            this.emitter = emitter;
        }

        public void write(StringBuilder sb, TransformKind kind, double... params) {
            emitter.emit(sb, kind, params);
        }
    }
}
