/*
 * Defines the symbol palette's categories. Each constant builds, on every call to createSymbols,
 * the ItemSource that lists what that category offers. Most constants return a fixed ItemArray.
 * ANNOTATION and TOOLS add or leave out entries depending on ss.isMarkingEnabled(), and USERLIB
 * hands back the shared AppServices.planView instead of building anything. Entries are text keys,
 * furniture references, openings, labels or line styles, and some are tweaked by a Modifier passed
 * to withStyle. Tool entries switch the PlanController's mode and may hide the palette through the
 * VisibilityListener until the tool's onFinished callback shows it again. fromId turns a stored
 * categoryId back into a constant and falls back to STRUCTURE.
 */
package app.symbol.category;

import app.drawing.ColorPalette;
import app.chart.shape.CornerCabinet;
import app.chart.shape.CrackStuff;
import app.chart.shape.Bookcase;
import app.chart.shape.Furniture;
import app.chart.shape.HeatmapMarker;
import app.chart.shape.KitchenCabinet;
import app.chart.shape.LineItem;
import app.chart.shape.Stairs;
import app.chart.shape.Window;
import app.command.DeleteAllCommand;
import app.command.DrawRoomCommand;
import app.command.FindByTagCommand;
import app.command.FindFarthestCommand;
import app.command.PlanController;
import app.command.PolygonSubtractCommand;
import app.command.PolylineTool;
import app.command.RadiusTool;
import app.command.RoomDrawTool;
import app.command.VerifyTagsCommand;
import app.editor.snap.Modifier;
import app.floorplan.edge.Opening;
import app.measure.label.StyledLabel;
import app.render.AppServices;

import java.util.ArrayList;
import java.util.List;

import pl.logic.houseplancreator.R;

/**
 * Every constant passes a categoryId, a title string resource and an annotation flag to the
 * constructor, and overrides createSymbols. The ids run 0 to 19 in declaration order, so today
 * each one equals the constant's ordinal. fromId matches on the field, not the ordinal, so
 * reordering the constants keeps stored ids valid as long as each id stays with its constant.
 */
public enum SymbolCategory {

    /**
     * A fixed list of eleven text-key items. Neither ss nor visible is read, so the result is the
     * same for every caller and every setting.
     */
    OHS(0, R.string.symbol_category_ohs, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new TextItem("ohs.airlock"),
                    new TextItem("ohs.asbestos"),
                    new TextItem("ohs.baglock"),
                    new TextItem("ohs.cctv"),
                    new TextItem("ohs.dcu"),
                    new TextItem("ohs.viewingPanel"),
                    new TextItem("ohs.npu"),
                    new TextItem("ohs.pump"),
                    new TextItem("ohs.skip"),
                    new TextItem("ohs.transit"),
                    new TextItem("ohs.waste")
            );
        }
    },

    /**
     * A heatmap reference, then three HEATMAP_MARKER variants, then text items, a double-pattern
     * room item and a hatched rectangle. The three markers differ only in kind() (0, 1, 2) and in
     * which palette colour they take (colors[0], colors[1], colors[2]).
     */
    RTK(1, R.string.symbol_category_rtk, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new ReferenceItem(Furniture.FurnitureType.HEATMAP),
                    new ReferenceItem(Furniture.FurnitureType.HEATMAP_MARKER).withStyle(new Modifier() {
                        // kind() tells this marker apart from its two siblings, which share the
                        // same furniture type; each kind is paired with the palette colour index
                        // of the same number.
                        @Override
                        public int kind() { return 0; }
                        @Override
                        public void apply(Furniture f) {
                            // Sets colour slot 0 of the new marker, then radius 150.0 and
                            // intensity 1.0 through a HeatmapMarker cast. The cast needs the
                            // furniture built for HEATMAP_MARKER to be a HeatmapMarker.
                            // ColorPalette.HEATMAP_MARKER.colors needs at least three entries,
                            // because the third variant reads index 2.
                            f.setColor(0, ColorPalette.HEATMAP_MARKER.colors[0]);
                            ((HeatmapMarker) f).setRadiusAndIntensity(150.0, 1.0);
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.HEATMAP_MARKER).withStyle(new Modifier() {
                        @Override
                        public int kind() { return 1; }
                        @Override
                        public void apply(Furniture f) {
                            // Same radius 150.0 and intensity 1.0 as the first marker; only the
                            // colour index changes, to 1.
                            f.setColor(0, ColorPalette.HEATMAP_MARKER.colors[1]);
                            ((HeatmapMarker) f).setRadiusAndIntensity(150.0, 1.0);
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.HEATMAP_MARKER).withStyle(new Modifier() {
                        @Override
                        public int kind() { return 2; }
                        @Override
                        public void apply(Furniture f) {
                            // Third marker, colour index 2. If the palette array had only two
                            // colours, building this marker's style would throw
                            // ArrayIndexOutOfBoundsException when apply runs.
                            f.setColor(0, ColorPalette.HEATMAP_MARKER.colors[2]);
                            ((HeatmapMarker) f).setRadiusAndIntensity(150.0, 1.0);
                        }
                    }),
                    new TextItem("rtk.airVent"),
                    new TextItem("rtk.arrow1"),
                    new TextItem("rtk.arrow2"),
                    new TextItem("rtk.arrow3"),
                    new TextItem("rtk.arrow4"),
                    new TextItem("rtk.solidFloor"),
                    new TextItem("rtk.timberFloor"),
                    new TextItem("rtk.storageRadiator"),
                    new TextItem("rtk.breakLine"),
                    new TextItem("rtk.joists"),
                    new RoomItem(LineItem.Pattern.DOUBLE),
                    new ReferenceItem(Furniture.FurnitureType.RECTANGLE_HATCH)
            );
        }
    },

    /**
     * Text items for the category's pipes, piers, beams, drains and site features. Then two WAVE
     * references styled as horizontal and vertical cracks, four more text items, and five room
     * items, each with its own line pattern.
     */
    HELITECH(2, R.string.symbol_category_helitech, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new TextItem("helitech.phoneLine"),
                    new TextItem("helitech.waterLine"),
                    new TextItem("helitech.electric"),
                    new TextItem("helitech.sewer"),
                    new TextItem("helitech.resistancePier"),
                    new TextItem("helitech.helicalPier"),
                    new TextItem("helitech.duraGrip"),
                    new TextItem("helitech.duraGripC"),
                    new TextItem("helitech.helicalPierWA"),
                    new TextItem("helitech.wallAnchorC"),
                    new TextItem("helitech.carbonBond"),
                    new TextItem("helitech.carbonBondCI"),
                    new TextItem("helitech.crackInjection"),
                    new TextItem("helitech.concretePad"),
                    new TextItem("helitech.steelPost"),
                    new TextItem("helitech.concreteBellPost"),
                    new TextItem("helitech.woodBeam"),
                    new TextItem("helitech.steelBeam"),
                    new TextItem("helitech.sumpPump"),
                    new TextItem("helitech.grateDrain"),
                    new TextItem("helitech.yardBasin"),
                    new TextItem("helitech.windowWellIDN"),
                    new TextItem("helitech.windowWellD"),
                    new TextItem("helitech.windowWellND"),
                    new TextItem("helitech.hydrabreezeDeh"),
                    new TextItem("helitech.egreesWindow"),
                    new TextItem("helitech.streetCreepBuffer"),
                    new TextItem("helitech.excavation"),
                    new ReferenceItem(Furniture.FurnitureType.WAVE) {
                        // This anonymous subclass replaces addTo so the menu gets a toggle entry
                        // before the part. It reads the inherited reference and style fields when
                        // the menu is built, not when the item is made, so it sees whatever value
                        // style holds at that time.
                        @Override
                        public void addTo(MenuBuilder sink) {
                            sink.addToggle("helitech_hcrack", true);
                            // The part is added with the item's own reference (WAVE here) and its
                            // current style, so the crack Modifier below reaches the created
                            // shape.
                            sink.addPart(reference, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 0; }
                        @Override
                        public void apply(Furniture f) {
                            // The cast requires the furniture made for WAVE to be a CrackStuff;
                            // anything else throws ClassCastException before the crack type is
                            // set.
                            CrackStuff cs = ((CrackStuff) f);
                            cs.setCrackType(CrackStuff.CrackType.HELITECH_HORIZONTAL);
                            // The horizontal crack is 100.0 on the first size axis and 5.08 on the
                            // second. The vertical variant below puts 7.62 first and 100.0 second,
                            // so the long side lies on the other axis.
                            cs.setSize(100.0, 5.08);
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.WAVE) {
                        // Vertical counterpart of the crack entry above: same WAVE reference and
                        // same addTo shape, but a different toggle key and a kind of 1 instead of
                        // 0.
                        @Override
                        public void addTo(MenuBuilder sink) {
                            sink.addToggle("helitech_vcrack", true);
                            sink.addPart(reference, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 1; }
                        @Override
                        public void apply(Furniture f) {
                            CrackStuff cs = ((CrackStuff) f);
                            cs.setCrackType(CrackStuff.CrackType.HELITECH_VERTICAL);
                            // Width and height are swapped compared with the horizontal crack, and
                            // the thin side is 7.62 rather than 5.08.
                            cs.setSize(7.62, 100.0);
                        }
                    }),
                    new TextItem("helitech.tree"),
                    new TextItem("helitech.shrub"),
                    new TextItem("helitech.pool"),
                    new TextItem("helitech.spa"),
                    new RoomItem(LineItem.Pattern.HELITECH_WR),
                    new RoomItem(LineItem.Pattern.HELITECH_HW_W),
                    new RoomItem(LineItem.Pattern.HELITECH_SPD),
                    new RoomItem(LineItem.Pattern.HELITECH_HW),
                    new RoomItem(LineItem.Pattern.HELITECH_GE)
            );
        }
    },

    /**
     * Four basic room shapes, a freehand room-drawing entry, plain and landing stairs, a spiral
     * stair, a ladder, two void shapes and a background entry. Only the freehand entry uses
     * visible.
     */
    STRUCTURE(3, R.string.symbol_category_structure, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new ShapeItem(ShapeItem.ShapeKind.SQUARE),
                    new ShapeItem(ShapeItem.ShapeKind.L),
                    new ShapeItem(ShapeItem.ShapeKind.U),
                    new ShapeItem(ShapeItem.ShapeKind.T),
                    new ResourceItem(null, 0) {
                        // ResourceItem(null, 0) gets its icon and label from the getters it
                        // overrides below. Anyone who calls getIconResId or getLabelResId on this
                        // object gets the overriding values, whatever was passed to the
                        // constructor.
                        @Override
                        public boolean onTap(PlanController host) {
                            // The palette is hidden before the mode changes. It comes back only
                            // through the listener's onFinished, so a RoomDrawTool that never
                            // calls onFinished leaves the palette hidden.
                            visible.setVisible(false);

                            // The RoomDrawTool.Listener made here is the only thing that restores
                            // the palette. The same listener type is reused by the mark and
                            // polyline entries in ANNOTATION.
                            host.setMode(new RoomDrawTool(new RoomDrawTool.Listener() {
                                @Override
                                public void onFinished() {
                                    visible.setVisible(true);
                                }
                            }));
                            return true;
                        }
                        @Override
                        public boolean onPress(PlanController host, double x, double y) {
                            // A press carries plan coordinates and starts DrawRoomCommand at (x,
                            // y) at once. Unlike onTap, it never hides the palette, so no
                            // onFinished callback is needed to show it again.
                            host.setMode(new DrawRoomCommand(x, y));
                            return true;
                        }
                        @Override
                        public int getIconResId() {
                            return R.drawable.ic_content_edit;
                        }
                        @Override
                        public int getLabelResId() {
                            return R.string.plan_add_draw;
                        }
                    },
                    new ReferenceItem(Furniture.FurnitureType.STAIRS),
                    new ReferenceItem(Furniture.FurnitureType.STAIRS) {
                        // Landing-stairs entry: a text label is added before the part. The part is
                        // added with the STAIRS constant directly rather than the reference field;
                        // the two hold the same type here.
                        @Override
                        public void addTo(MenuBuilder sink) {
                            sink.addLabel(R.string.command_stuff_stairs_landing);
                            sink.addPart(Furniture.FurnitureType.STAIRS, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 1; }
                        // Turns on the landing via a Stairs cast, which requires the STAIRS
                        // furniture to be a Stairs. Then it sets top 150.0, bottom 130.0 and size
                        // 100.0 by 220.0.
                        @Override
                        public void apply(Furniture f) {
                            ((Stairs) f).setLanding(true);
                            f.setTop(150.0);
                            f.setBottom(130.0);
                            f.setSize(100.0, 220.0);
                            // invalidate and updateGeometry come after every setter, so each runs
                            // once on the final landing, top, bottom and size values.
                            f.invalidate();
                            f.updateGeometry();
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.STAIRS_CIRCLE),
                    new ReferenceItem(Furniture.FurnitureType.LADDER),
                    new ReferenceItem(Furniture.FurnitureType.RECTANGLE_VOID),
                    new ReferenceItem(Furniture.FurnitureType.ELLIPSE_VOID),
                    new ResourceItem(null, 0) {
                        // Tapping opens the background screen through AppServices.Labels.show with
                        // the controller. The palette's visibility is left alone and no mode is
                        // set.
                        @Override
                        public boolean onTap(PlanController host) {
                            AppServices.Labels.show(host);
                            return true;
                        }
                        @Override
                        public int getIconResId() {
                            return R.drawable.ic_action_picture;
                        }
                        @Override
                        public int getLabelResId() {
                            return R.string.command_background;
                        }
                    }
            );
        }
    },

    /**
     * Eighteen fixed text keys: single and double fittings with two and three variants, and triple
     * fittings with four, each in a magnetic and an electronic group.
     */
    GUYMIN_FLURO_SURFACE(4, R.string.symbol_category_fluro_surface, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new TextItem("guymin.surfaceSingleMagnetic0"),
                    new TextItem("guymin.surfaceSingleMagnetic1"),
                    new TextItem("guymin.surfaceSingleElectronic0"),
                    new TextItem("guymin.surfaceSingleElectronic1"),
                    new TextItem("guymin.surfaceDoubleMagnetic0"),
                    new TextItem("guymin.surfaceDoubleMagnetic1"),
                    new TextItem("guymin.surfaceDoubleMagnetic2"),
                    new TextItem("guymin.surfaceDoubleElectronic0"),
                    new TextItem("guymin.surfaceDoubleElectronic1"),
                    new TextItem("guymin.surfaceDoubleElectronic2"),
                    new TextItem("guymin.surfaceTripleMagnetic0"),
                    new TextItem("guymin.surfaceTripleMagnetic1"),
                    new TextItem("guymin.surfaceTripleMagnetic2"),
                    new TextItem("guymin.surfaceTripleMagnetic3"),
                    new TextItem("guymin.surfaceTripleElectronic0"),
                    new TextItem("guymin.surfaceTripleElectronic1"),
                    new TextItem("guymin.surfaceTripleElectronic2"),
                    new TextItem("guymin.surfaceTripleElectronic3")
            );
        }
    },

    /**
     * Twenty-eight fixed text keys following the surface list's pattern, plus a quad group with
     * five variants each for magnetic and electronic.
     */
    GUYMIN_FLURO_RECESSED(5, R.string.symbol_category_fluro_recessed, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new TextItem("guymin.recessedSingleMagnetic0"),
                    new TextItem("guymin.recessedSingleMagnetic1"),
                    new TextItem("guymin.recessedSingleElectronic0"),
                    new TextItem("guymin.recessedSingleElectronic1"),
                    new TextItem("guymin.recessedDoubleMagnetic0"),
                    new TextItem("guymin.recessedDoubleMagnetic1"),
                    new TextItem("guymin.recessedDoubleMagnetic2"),
                    new TextItem("guymin.recessedDoubleElectronic0"),
                    new TextItem("guymin.recessedDoubleElectronic1"),
                    new TextItem("guymin.recessedDoubleElectronic2"),
                    new TextItem("guymin.recessedTripleMagnetic0"),
                    new TextItem("guymin.recessedTripleMagnetic1"),
                    new TextItem("guymin.recessedTripleMagnetic2"),
                    new TextItem("guymin.recessedTripleMagnetic3"),
                    new TextItem("guymin.recessedTripleElectronic0"),
                    new TextItem("guymin.recessedTripleElectronic1"),
                    new TextItem("guymin.recessedTripleElectronic2"),
                    new TextItem("guymin.recessedTripleElectronic3"),
                    new TextItem("guymin.recessedQuadMagnetic0"),
                    new TextItem("guymin.recessedQuadMagnetic1"),
                    new TextItem("guymin.recessedQuadMagnetic2"),
                    new TextItem("guymin.recessedQuadMagnetic3"),
                    new TextItem("guymin.recessedQuadMagnetic4"),
                    new TextItem("guymin.recessedQuadElectronic0"),
                    new TextItem("guymin.recessedQuadElectronic1"),
                    new TextItem("guymin.recessedQuadElectronic2"),
                    new TextItem("guymin.recessedQuadElectronic3"),
                    new TextItem("guymin.recessedQuadElectronic4")
            );
        }
    },

    /**
     * Thirteen fixed entries. Twelve are text keys; the fifth is a LabelItem with a dotted frame,
     * placed between the high-bay and outlet symbols.
     */
    GUYMIN_FLURO_OTHER(6, R.string.symbol_category_fluro_other, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new TextItem("guymin.downlight0"),
                    new TextItem("guymin.downlight1"),
                    new TextItem("guymin.highbaylight0"),
                    new TextItem("guymin.highbaylight1"),
                    new LabelItem(StyledLabel.FrameType.DOTTED_FRAME),
                    new TextItem("guymin.acOutlet0"),
                    new TextItem("guymin.acOutlet1"),
                    new TextItem("guymin.cd"),
                    new TextItem("guymin.nd"),
                    new TextItem("guymin.sl0"),
                    new TextItem("guymin.slOut0"),
                    new TextItem("guymin.sl1"),
                    new TextItem("guymin.slOut1")
            );
        }
    },

    /**
     * Twelve ObjectItems, one for each Opening.DoorType listed, from a plain door to a double
     * pocket door. No settings or listener are read.
     */
    DOORS(7, R.string.symbol_category_doors, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new ObjectItem(Opening.DoorType.DOOR),
                    new ObjectItem(Opening.DoorType.WINDOW),
                    new ObjectItem(Opening.DoorType.HOLE),
                    new ObjectItem(Opening.DoorType.DOUBLE_DOOR),
                    new ObjectItem(Opening.DoorType.GARAGE_DOOR),
                    new ObjectItem(Opening.DoorType.ROLLER_DOOR),
                    new ObjectItem(Opening.DoorType.SLIDING_DOOR),
                    new ObjectItem(Opening.DoorType.SLIDING_HUNG_DOOR),
                    new ObjectItem(Opening.DoorType.FOLDING_DOOR),
                    new ObjectItem(Opening.DoorType.DOUBLE_FOLDING_DOOR),
                    new ObjectItem(Opening.DoorType.POCKET),
                    new ObjectItem(Opening.DoorType.DOUBLE_POCKET)
            );
        }
    },

    /**
     * Closet and bookcase references, each followed by a styled variant, then furniture references
     * and text keys for general household objects.
     */
    GENERAL(8, R.string.symbol_category_general, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new ReferenceItem(Furniture.FurnitureType.CLOSET),
                    new ReferenceItem(Furniture.FurnitureType.CLOSET).withStyle(new Modifier() {
                        @Override
                        public int kind() { return 1; }
                        @Override
                        public void apply(Furniture f) {
                            ((Window) f).setStyle(1);
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.BOOKCASE),
                    new ReferenceItem(Furniture.FurnitureType.BOOKCASE) {
                        // Bookcase-with-drawers entry: a label string is added before a BOOKCASE
                        // part that carries the kind 1 style below.
                        @Override
                        public void addTo(MenuBuilder sink) {
                            sink.addLabel(R.string.command_stuff_bookcase_drawers);
                            sink.addPart(Furniture.FurnitureType.BOOKCASE, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 1; }
                        // Sets the two bookcase options to true and false through a Bookcase cast,
                        // then top 110.0 and bottom 0.0. The OFFICE desk cabinet uses the same
                        // type with both options true and kind 2.
                        @Override
                        public void apply(Furniture f) {
                            ((Bookcase) f).setOptions(true, false);
                            f.setTop(110.0);
                            f.setBottom(0.0);
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.RACKS),
                    new TextItem("general.coatRack"),
                    new ReferenceItem(Furniture.FurnitureType.TABLE),
                    new ReferenceItem(Furniture.FurnitureType.TABLEROUND),
                    new ReferenceItem(Furniture.FurnitureType.TABLE_CORNER),
                    new ReferenceItem(Furniture.FurnitureType.CHAIR),
                    new TextItem("general.pillow"),
                    new TextItem("general.plant"),
                    new TextItem("general.flowerPot"),
                    new ReferenceItem(Furniture.FurnitureType.CLOCK),
                    new ReferenceItem(Furniture.FurnitureType.VENTS),
                    new ReferenceItem(Furniture.FurnitureType.RAILING),
                    new ReferenceItem(Furniture.FurnitureType.LAMP),
                    new TextItem("general.ceilingfan"),
                    new TextItem("general.aircond"),
                    new ReferenceItem(Furniture.FurnitureType.RADIATOR),
                    new TextItem("general.rug"),
                    new TextItem("general.rugOval"),
                    new ReferenceItem(Furniture.FurnitureType.CURTAIN),
                    new TextItem("general.man"),
                    new ReferenceItem(Furniture.FurnitureType.STOOL),
                    new ReferenceItem(Furniture.FurnitureType.BOX),
                    new ReferenceItem(Furniture.FurnitureType.TRIANGLE),
                    new ReferenceItem(Furniture.FurnitureType.CYLINDER),
                    new TextItem("general.cylinderHor"),
                    new TextItem("general.sphere")
            );
        }
    },

    /**
     * Three sofa sizes, two chairs, a fireplace, three TV variants, audio symbols and a billiard
     * table. The unstyled entry of each group comes first, and its variants use kinds 1 and 2.
     */
    LIVING(9, R.string.symbol_category_living, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new ReferenceItem(Furniture.FurnitureType.SOFA),
                    new ReferenceItem(Furniture.FurnitureType.SOFA).withStyle(new Modifier() {
                        @Override
                        public int kind() { return 1; }
                        // Sofa kind 1 resizes to 250.0 by 140.0; kind 2 below is 250.0 by 250.0.
                        // So the two variants share one side and differ only on the second axis.
                        @Override
                        public void apply(Furniture f) {
                            f.setSize(250.0, 140.0);
                            f.invalidate();
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.SOFA).withStyle(new Modifier() {
                        @Override
                        public int kind() { return 2; }
                        @Override
                        public void apply(Furniture f) {
                            f.setSize(250.0, 250.0);
                            f.invalidate();
                        }
                    }),
                    new TextItem("living.armchair"),
                    new TextItem("living.chair"),
                    new ReferenceItem(Furniture.FurnitureType.FIREPLACE),
                    new TextItem("general.tv"),
                    new TextItem("general.tv").withStyle(new Modifier() {
                        // withStyle also works on a TextItem, so text-key symbols can carry a
                        // Modifier too. This TV variant resizes to 100.0 by 8.0 and then
                        // invalidates.
                        @Override
                        public int kind() { return 1; }
                        @Override
                        public void apply(Furniture f) {
                            f.setSize(100.0, 8.0);
                            f.invalidate();
                        }
                    }),
                    new TextItem("general.tv").withStyle(new Modifier() {
                        @Override
                        public int kind() { return 2; }
                        // TV kind 2 is 65.0 by 45.0, a smaller footprint than the kind 1 size of
                        // 100.0 by 8.0 on the first axis but deeper on the second.
                        @Override
                        public void apply(Furniture f) {
                            f.setSize(65.0, 45.0);
                            f.invalidate();
                        }
                    }),
                    new TextItem("living.stereo"),
                    new TextItem("living.speaker"),
                    new ReferenceItem(Furniture.FurnitureType.BILLIARD)
            );
        }
    },

    /**
     * Three fixed entries: one bed reference and two text keys.
     */
    BEDROOM(10, R.string.symbol_category_bedroom, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new ReferenceItem(Furniture.FurnitureType.BED),
                    new TextItem("bedroom.bunkbed"),
                    new TextItem("bedroom.crib")
            );
        }
    },

    /**
     * Cabinet and corner-cabinet references, each with three styled variants, followed by
     * appliance references and text keys. Within each furniture type, kinds 1 to 3 give each
     * styled entry its own number.
     */
    KITCHEN(11, R.string.symbol_category_kitchen, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new ReferenceItem(Furniture.FurnitureType.CABINET),
                    new ReferenceItem(Furniture.FurnitureType.CABINET) {
                        @Override
                        public void addTo(MenuBuilder sink) {
                            // Lower-cabinet entry: a toggle keyed by this string is added before
                            // the CABINET part with the kind 1 style.
                            sink.addToggle("kitchen.cabinet_lower", true);
                            sink.addPart(Furniture.FurnitureType.CABINET, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 1; }
                        @Override
                        public void apply(Furniture f) {
                            // Top 85.0 and bottom 0.0, then size 90.0 by 60.0. invalidate and
                            // updateGeometry run last so they see all three changes.
                            f.setTop(85.0);
                            f.setBottom(0.0);
                            f.setSize(90.0, 60.0);
                            f.invalidate();
                            f.updateGeometry();
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.CABINET) {
                        @Override
                        public void addTo(MenuBuilder sink) {
                            sink.addToggle("kitchen.cabinetHalf", true);
                            sink.addPart(Furniture.FurnitureType.CABINET, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 2; }
                        // Half cabinet: one door via a KitchenCabinet cast, which requires the
                        // CABINET furniture to be a KitchenCabinet, then size 45.0 by 31.0. Unlike
                        // kinds 1 and 3, top and bottom are left as they are.
                        @Override
                        public void apply(Furniture f) {
                            ((KitchenCabinet) f).setDoorCount(1);
                            f.setSize(45.0, 31.0);
                            f.invalidate();
                            f.updateGeometry();
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.CABINET) {
                        @Override
                        public void addTo(MenuBuilder sink) {
                            sink.addToggle("kitchen.cabinetHalf_lower", true);
                            sink.addPart(Furniture.FurnitureType.CABINET, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 3; }
                        // Half lower cabinet: kind 1's top 85.0 and bottom 0.0 with the width
                        // halved (90.0 to 45.0) and the depth of 60.0 kept, plus a single door.
                        @Override
                        public void apply(Furniture f) {
                            ((KitchenCabinet) f).setDoorCount(1);
                            f.setTop(85.0);
                            f.setBottom(0.0);
                            f.setSize(45.0, 60.0);
                            f.invalidate();
                            f.updateGeometry();
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.CORNER_CABINET),
                    new ReferenceItem(Furniture.FurnitureType.CORNER_CABINET) {
                        @Override
                        public void addTo(MenuBuilder sink) {
                            sink.addToggle("kitchen.cornerCabinet_lower", true);
                            sink.addPart(Furniture.FurnitureType.CORNER_CABINET, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 1; }
                        // Lower corner cabinet: top 85.0, bottom 0.0, size 90.0 by 90.0, and the
                        // point at index 0 moved to (60.0, 60.0), all on the one CornerCabinet
                        // reference cc before invalidating.
                        @Override
                        public void apply(Furniture f) {
                            CornerCabinet cc = ((CornerCabinet) f);
                            cc.setTop(85.0);
                            cc.setBottom(0.0);
                            cc.setSize(90.0, 90.0);
                            cc.setCoordinate(0, 60.0, 60.0);
                            cc.invalidate();
                            cc.updateGeometry();
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.CORNER_CABINET).withStyle(new Modifier() {
                        @Override
                        public int kind() { return 2; }
                        // Corner cabinet kind 2 only sets style 1 through the cast and makes no
                        // invalidate or updateGeometry call. Kind 3 below combines this style with
                        // kind 1's lower settings.
                        @Override
                        public void apply(Furniture f) {
                            ((CornerCabinet) f).setStyle(1);
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.CORNER_CABINET) {
                        @Override
                        public void addTo(MenuBuilder sink) {
                            // This key is the same string as the kind 1 corner entry's toggle. The
                            // two menu entries differ only in the Modifier passed to withStyle.
                            sink.addToggle("kitchen.cornerCabinet_lower", true);
                            sink.addPart(Furniture.FurnitureType.CORNER_CABINET, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 3; }
                        @Override
                        public void apply(Furniture f) {
                            // Kind 3 sets style 1 first, then the same top, bottom, size and
                            // point-0 values as kind 1. Both finish with invalidate and
                            // updateGeometry.
                            CornerCabinet cc = ((CornerCabinet) f);
                            cc.setStyle(1);
                            cc.setTop(85.0);
                            cc.setBottom(0.0);
                            cc.setSize(90.0, 90.0);
                            cc.setCoordinate(0, 60.0, 60.0);
                            cc.invalidate();
                            cc.updateGeometry();
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.STOWE),
                    new TextItem("general.owen"),
                    new ReferenceItem(Furniture.FurnitureType.DISHWASHER),
                    new TextItem("general.microwave"),
                    new TextItem("kitchen.coffeeMachine"),
                    new TextItem("kitchen.kettle"),
                    new TextItem("kitchen.hood"),
                    new ReferenceItem(Furniture.FurnitureType.FRIDGE),
                    new ReferenceItem(Furniture.FurnitureType.SINK),
                    new ReferenceItem(Furniture.FurnitureType.SINK_DOUBLE)
            );
        }
    },

    /**
     * Tub, shower and toilet references, then text keys. The two WC text items carry Modifiers
     * with kind 0, since neither has an unstyled sibling to tell apart from.
     */
    BATHROOM(12, R.string.symbol_category_bathroom, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new ReferenceItem(Furniture.FurnitureType.TUB),
                    new ReferenceItem(Furniture.FurnitureType.CORNERTUB),
                    new ReferenceItem(Furniture.FurnitureType.TUB_DYNAMIC),
                    new ReferenceItem(Furniture.FurnitureType.JACUZZI),
                    new ReferenceItem(Furniture.FurnitureType.SHOWER_RECT),
                    new ReferenceItem(Furniture.FurnitureType.SHOWER_ARC),
                    new ReferenceItem(Furniture.FurnitureType.SHOWER_CORNER),
                    new TextItem("bathroom.showerSystem"),
                    new ReferenceItem(Furniture.FurnitureType.TOILET),
                    new TextItem("bathroom.wc").withStyle(new Modifier() {
                        @Override
                        public int kind() { return 0; }
                        // The WC is turned by Math.PI, half a turn in radians, so it appears
                        // rotated 180 degrees from its default placement.
                        @Override
                        public void apply(Furniture f) {
                            f.setAngle(Math.PI);
                        }
                    }),
                    new TextItem("bathroom.wcButton").withStyle(new Modifier() {
                        @Override
                        public int kind() { return 0; }
                        @Override
                        public void apply(Furniture f) {
                            // Same half-turn as the WC above, followed by a horizontal mirror. The
                            // order matters only if setAngle and setMirrorX depend on each other,
                            // which these calls do not show.
                            f.setAngle(Math.PI);
                            f.setMirrorX(true);
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.URINAL),
                    new TextItem("general.bidet"),
                    new TextItem("bathroom.bidetShower"),
                    new ReferenceItem(Furniture.FurnitureType.HANDBASIN),
                    new TextItem("bathroom.rectBasin"),
                    new TextItem("bathroom.cornerBasin"),
                    new TextItem("bathroom.mirror"),
                    new TextItem("bathroom.tp"),
                    new ReferenceItem(Furniture.FurnitureType.LAUNDRY),
                    new TextItem("bathroom.dryer"),
                    new TextItem("electrical_gb.water_heater"),
                    new TextItem("general.drain")
            );
        }
    },

    /**
     * Desk, lamp, a bookcase styled as a desk cabinet, then office equipment references and text
     * keys.
     */
    OFFICE(13, R.string.symbol_category_office, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new ReferenceItem(Furniture.FurnitureType.OFFICE_DESK),
                    new TextItem("office.lamp"),
                    new ReferenceItem(Furniture.FurnitureType.BOOKCASE) {
                        @Override
                        public void addTo(MenuBuilder sink) {
                            // Desk-cabinet entry: a label, then a BOOKCASE part carrying the kind
                            // 2 style. GENERAL's drawer bookcase uses kind 1, so the two BOOKCASE
                            // variants have different kind values.
                            sink.addLabel(R.string.command_stuff_office_desk_cabinet);
                            sink.addPart(Furniture.FurnitureType.BOOKCASE, style);
                        }
                    }.withStyle(new Modifier() {
                        @Override
                        public int kind() { return 2; }
                        // Sets both bookcase options to true, size 45.0 by 60.0, top 55.0 and
                        // bottom 0.0. Compared with the drawer bookcase, the top is 55.0 instead
                        // of 110.0.
                        @Override
                        public void apply(Furniture f) {
                            ((Bookcase) f).setOptions(true, true);
                            f.setSize(45.0, 60.0);
                            f.setTop(55.0);
                            f.setBottom(0.0);
                        }
                    }),
                    new ReferenceItem(Furniture.FurnitureType.OFFICE_CHAIR),
                    new ReferenceItem(Furniture.FurnitureType.OFFICE_MONITOR),
                    new TextItem("office.laptop"),
                    new TextItem("office.computer"),
                    new TextItem("office.keyboard"),
                    new TextItem("office.mouse"),
                    new TextItem("office.printer"),
                    new TextItem("office.waterDispenser"),
                    new TextItem("general.trashcan")
            );
        }
    },

    /**
     * Twelve fixed entries: vehicles, trees, grass, a pergola reference and two more outdoor text
     * keys.
     */
    OUTDOOR(14, R.string.symbol_category_outdoor, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new TextItem("outdoor.sedan"),
                    new TextItem("outdoor.suv"),
                    new TextItem("outdoor.pickup"),
                    new TextItem("outdoor.motorbike"),
                    new TextItem("outdoor.treeBig"),
                    new TextItem("outdoor.treeMed"),
                    new TextItem("outdoor.treeSmall"),
                    new TextItem("outdoor.thuja"),
                    new TextItem("outdoor.grassHigh"),
                    new ReferenceItem(Furniture.FurnitureType.PERGOLA),
                    new TextItem("outdoor.jacuzzi"),
                    new TextItem("outdoor.swingChair")
            );
        }
    },

    /**
     * Thirty-one fixed text keys for lights, sockets, receptacles, sensors and switches. The keys
     * mix the electrical., electrical_gb. and electrical_pl. prefixes in one list.
     */
    ELECTRICAL(15, R.string.symbol_category_electrical, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new TextItem("electrical.ceilingLight"),
                    new TextItem("electrical.fluorescentLight"),
                    new TextItem("electrical.lighting"),
                    new TextItem("electrical_gb.walllight"),
                    new TextItem("electrical_gb.floodlightpir"),
                    new TextItem("electrical_gb.singlesocket"),
                    new TextItem("electrical_gb.doublesocket"),
                    new TextItem("electrical.singleReceptacle"),
                    new TextItem("electrical.doubleReceptacle"),
                    new TextItem("electrical.4plexReceptacle"),
                    new TextItem("electrical.240vReceptacle"),
                    new TextItem("electrical_pl.230V"),
                    new TextItem("electrical_pl.3phase"),
                    new TextItem("electrical.telephone"),
                    new TextItem("electrical_pl.videophone"),
                    new TextItem("electrical_pl.alarmpanel"),
                    new TextItem("electrical_pl.camera"),
                    new TextItem("electrical_pl.ceilingmotionsensor"),
                    new TextItem("electrical_pl.motionsensor"),
                    new TextItem("electrical.smokeDetector"),
                    new TextItem("electrical_gb.smokedetector"),
                    new TextItem("electrical.pushButton"),
                    new TextItem("electrical.switch"),
                    new TextItem("electrical.2waySwitch"),
                    new TextItem("electrical.3waySwitch"),
                    new TextItem("electrical.4waySwitch"),
                    new TextItem("electrical.dimmerSwitch"),
                    new TextItem("electrical_gb.1wayswitch"),
                    new TextItem("electrical_gb.pullcordwitch"),
                    new TextItem("electrical_gb.2wayswitch"),
                    new TextItem("electrical_gb.intermediateswitch")
            );
        }
    },

    /**
     * Eighteen fixed text keys, all with the fire. prefix, and no Modifiers or tool entries.
     */
    FIRE(16, R.string.symbol_category_fire_inspection, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            return new ItemArray(
                    new TextItem("fire.epwap"),
                    new TextItem("fire.ecppqs"),
                    new TextItem("fire.ecdco2"),
                    new TextItem("fire.epabc"),
                    new TextItem("fire.pfa"),
                    new TextItem("fire.sns"),
                    new TextItem("fire.so"),
                    new TextItem("fire.poel2x8w"),
                    new TextItem("fire.im2x100w"),
                    new TextItem("fire.cie"),
                    new TextItem("fire.battery"),
                    new TextItem("fire.ao"),
                    new TextItem("fire.ph"),
                    new TextItem("fire.hp"),
                    new TextItem("fire.cfa"),
                    new TextItem("fire.cm"),
                    new TextItem("fire.fdp60"),
                    new TextItem("fire.fab")
            );
        }
    },

    /**
     * Annotation flag true. The list is built in an ArrayList because its length depends on the
     * setting: with marking enabled it holds 18 entries (circle, draw, erase, 3 labels, then 12
     * fixed), and without marking it holds 16 (3 labels, the toggle circle, then the same 12).
     */
    ANNOTATION(17, R.string.symbol_category_annotation, true) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            List<PlanItem> sink = new ArrayList<PlanItem>();
            // With marking on, the plain numbered circle and the mark draw and erase tools come
            // first. With it off, the circle is added after the labels instead, through the toggle
            // subclass, so each case gets exactly one NUMBERED_CIRCLE entry.
            if (ss.isMarkingEnabled()) {
                sink.add(new ReferenceItem(Furniture.FurnitureType.NUMBERED_CIRCLE));
                sink.add(new ResourceItem(null, 0) {
                    @Override
                    public boolean onTap(PlanController host) {
                        // Mark drawing hides the palette and starts PolygonSubtractCommand with
                        // false. The listener shows the palette again once the command finishes.
                        visible.setVisible(false);
                        host.setMode(new PolygonSubtractCommand(false, new RoomDrawTool.Listener() {
                            @Override
                            public void onFinished() {
                                visible.setVisible(true);
                            }
                        }));
                        return true;
                    }
                    @Override
                    public int getIconResId() {
                        return R.drawable.ic_content_mark;
                    }
                    @Override
                    public int getLabelResId() {
                        return R.string.command_mark_draw;
                    }
                });
                sink.add(new ResourceItem(null, 0) {
                    @Override
                    public boolean onTap(PlanController host) {
                        visible.setVisible(false);
                        // Same flow as mark drawing, but PolygonSubtractCommand gets true; this
                        // boolean is the only difference from the draw entry apart from the icon
                        // and label.
                        host.setMode(new PolygonSubtractCommand(true, new RoomDrawTool.Listener() {
                            @Override
                            public void onFinished() {
                                visible.setVisible(true);
                            }
                        }));
                        return true;
                    }
                    @Override
                    public int getIconResId() {
                        return R.drawable.ic_content_erase;
                    }
                    @Override
                    public int getLabelResId() {
                        return R.string.command_mark_erase;
                    }
                });
            }
            // The three label frame styles are added whatever the setting, so they follow the
            // marking tools when marking is on and lead the list when it is off.
            sink.add(new LabelItem(StyledLabel.FrameType.TRANSPARENT));
            sink.add(new LabelItem(StyledLabel.FrameType.FRAME));
            sink.add(new LabelItem(StyledLabel.FrameType.HANDLE));

            // The opposite check of the one above, on the same snapshot, so this branch adds the
            // circle only when the earlier branch did not.
            if (!ss.isMarkingEnabled()) {
                // No withStyle is called here, so the addPart call passes whatever style the item
                // holds by default, after a toggle keyed by this string.
                sink.add(new ReferenceItem(Furniture.FurnitureType.NUMBERED_CIRCLE) {
                    @Override
                    public void addTo(MenuBuilder sink) {
                        sink.addToggle("numberedCircle_generic", true);
                        sink.addPart(reference, style);
                    }
                });
            }

            // Two dimension entries, built with false and true, followed by a radial reference and
            // the north arrow text key.
            sink.add(new DimensionItem(false));
            sink.add(new DimensionItem(true));
            sink.add(new ReferenceItem(Furniture.FurnitureType.RADIAL));
            sink.add(new TextItem("general.northArrow"));
            // Four WallItems in solid, dashed, dotted and dash-dot styles. The arrow styles are
            // added after the polyline tool, which sits between the two groups.
            sink.add(new WallItem(LineItem.Style.SOLID));
            sink.add(new WallItem(LineItem.Style.DASHED));
            sink.add(new WallItem(LineItem.Style.DOTTED));
            sink.add(new WallItem(LineItem.Style.DASH_DOT));
            sink.add(new ResourceItem(null, 0) {
                @Override
                public boolean onTap(PlanController host) {
                    // The polyline tool follows the same hide-then-restore pattern as the room and
                    // mark tools, using a RoomDrawTool.Listener again.
                    visible.setVisible(false);
                    host.setMode(new PolylineTool(new RoomDrawTool.Listener() {
                        @Override
                        public void onFinished() {
                            visible.setVisible(true);
                        }
                    }));
                    return true;
                }
                @Override
                public int getIconResId() {
                    return R.drawable.ic_content_edit;
                }
                @Override
                public int getLabelResId() {
                    return R.string.command_draw_lines;
                }
            });
            sink.add(new WallItem(LineItem.Style.ARROW));
            sink.add(new WallItem(LineItem.Style.DOUBLE_ARROW));
            sink.add(new CurveItem());

            // The array is sized exactly to the list, so toArray fills and returns that same
            // array. The reassignment keeps the code correct even if a new array were returned.
            PlanItem[] array = new PlanItem[sink.size()];
            array = sink.toArray(array);
            return new ItemArray(array);
        }
    },

    /**
     * Annotation flag true. Four tools are always present (verify tags, find farthest, find by
     * tag, delete all), and a fifth, the heatmap radius tool, is added only with marking enabled.
     * None of these tools hide the palette.
     */
    TOOLS(18, R.string.symbol_category_tools, true) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            List<PlanItem> sink = new ArrayList<PlanItem>();

            sink.add(new ResourceItem(null, 0) {
                @Override
                public boolean onTap(PlanController host) {
                    host.setMode(new VerifyTagsCommand());
                    return true;
                }
                @Override
                public int getIconResId() {
                    return R.drawable.ic_tag_verify;
                }
                @Override
                public int getLabelResId() {
                    return R.string.command_verify_tags;
                }
            });
            sink.add(new ResourceItem(null, 0) {
                @Override
                public boolean onTap(PlanController host) {
                    host.setMode(new FindFarthestCommand());
                    return true;
                }
                @Override
                public int getIconResId() {
                    return R.drawable.ic_search_big;
                }
                @Override
                public int getLabelResId() {
                    return R.string.command_find_farthest;
                }
            });
            sink.add(new ResourceItem(null, 0) {
                @Override
                public boolean onTap(PlanController host) {
                    // FindByTagCommand starts with null, true and null as given. No tag or search
                    // text is set when the mode starts from the palette.
                    host.setMode(new FindByTagCommand(null, true, null));
                    return true;
                }
                @Override
                public int getIconResId() {
                    return R.drawable.ic_search_big;
                }
                @Override
                public int getLabelResId() {
                    return R.string.command_find_bytag;
                }
            });
            sink.add(new ResourceItem(null, 0) {
                @Override
                public boolean onTap(PlanController host) {
                    // Delete-all is only the mode switch. What is deleted and whether anything is
                    // confirmed is up to DeleteAllCommand.
                    host.setMode(new DeleteAllCommand());
                    return true;
                }
                @Override
                public int getIconResId() {
                    return R.drawable.ic_delete_sweep_big;
                }
                @Override
                public int getLabelResId() {
                    return R.string.command_stuff_delete_all;
                }
            });
            // Uses the same marking condition that gates the marker tools in ANNOTATION, so the
            // radius tool appears exactly when those entries do.
            if (ss.isMarkingEnabled()) {
                sink.add(new ResourceItem(null, 0) {
                    @Override
                    public boolean onTap(PlanController host) {
                        host.setMode(new RadiusTool());
                        return true;
                    }
                    @Override
                    public int getIconResId() {
                        return R.drawable.ic_adjust;
                    }
                    @Override
                    public int getLabelResId() {
                        return R.string.command_set_heatmap_radius;
                    }
                });
            }

            // Same exact-size list-to-array conversion as in ANNOTATION. With marking on the array
            // holds 5 items, otherwise 4.
            PlanItem[] array = new PlanItem[sink.size()];
            array = sink.toArray(array);
            return new ItemArray(array);
        }
    },

    /**
     * The only category that builds no new ItemSource. Every call returns the single shared
     * AppServices.planView, after giving it this caller's listener, so all callers share that one
     * object and the listener last passed in is the one it holds.
     */
    USERLIB(19, R.string.symbol_category_user, false) {
        @Override
        public ItemSource createSymbols(SettingsSnapshot ss, final VisibilityListener visible) {
            AppServices.planView.setListener(visible);
            return AppServices.planView;
        }
    },
    /**
     * The semicolon ends the constant list. It is needed because fields, a constructor and methods
     * follow.
     */
    ;

    /**
     * The stable identifier matched by fromId. Each constant's value must stay unique, or fromId
     * returns the first matching constant in declaration order.
     */
    public final int categoryId;
    /**
     * String resource for the category title, taken from the generated R class.
     */
    public final int titleResId;
    /**
     * True only for ANNOTATION and TOOLS; every other constant passes false.
     */
    public final boolean annotation;

    /**
     * Enum constructors are implicitly private. Each constant supplies its three values here, and
     * the fields are final, so they never change after the constants are created.
     */
    SymbolCategory(int id, int titleResId, boolean annotation) {
        this.categoryId = id;
        this.titleResId = titleResId;
        this.annotation = annotation;
    }

    /** Returns the category with the given id, or STRUCTURE if none matches. */
    public static SymbolCategory fromId(int id) {
        // A linear scan over values(), which returns a new array on each call. With twenty
        // constants the cost stays small. For example, fromId(15) stops at ELECTRICAL.
        for (SymbolCategory category : values()) {
            if (category.categoryId == id) {
                return category;
            }
        }
        // No id matched, for example -1 or 42, so the lookup falls back to STRUCTURE rather than
        // returning null. Callers never get null from this method.
        return STRUCTURE;
    }

    /**
     * Each constant must override this. ss is read only by ANNOTATION and TOOLS. visible is used
     * only by STRUCTURE, ANNOTATION and USERLIB; the other constants ignore both arguments, so
     * passing null for them does not matter there.
     */
    public abstract ItemSource createSymbols(SettingsSnapshot ss, VisibilityListener visible);
}
