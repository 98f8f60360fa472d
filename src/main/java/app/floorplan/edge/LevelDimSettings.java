package app.floorplan.edge;

/**
 * Per-level dimension flags on an editable item.
 */
public interface LevelDimSettings extends Editable2 {
    void setFlagF(boolean b);

    boolean isFlagQ();

    boolean isFlagS();

    void setFlagX(boolean b);

    boolean isSelected();

    void setFlagW(boolean b);
}
