/*
 * Names each method the browser's spreadsheet offers and each parameter key those methods take,
 * one enum per method or feature. In most enums the first constant carries the method's name and
 * the rest carry keys. k() returns the string to use, which often differs from the constant's own
 * name. The last two enums carry item names as plain constants with no separate key.
 */
package kd.epm.epdm.common.spread.domain.view.js;

/**
 * The methods the browser's spreadsheet offers a page and the keys of their parameters, each by its
 * name there (k()).
 */
public class SpreadProperties {

    /** The values of cells. */
    public enum UpdataValueMethod {
        /**
         * UPDATAVALUE holds the method's name as the browser spells it; R, C and V are keys of its
         * parameters, so look them up with k() rather than writing the strings out.
         */
        UPDATAVALUE("updataValue"), R("r"), C("c"), V("v");

        private final String value;

        UpdataValueMethod(String key) {
            this.value = key;
        }

        /**
         * Returns the browser's string, not name(): for UPDATAVALUE that is "updataValue" against
         * "UPDATAVALUE".
         */
        public String k() {
            return value;
        }
    }

    /** The formulas of cells. */
    public enum SetFormulaMethod {
        /**
         * Only parameter keys are listed here; no constant gives a method's name.
         */
        R("r"), C("c"), F("f");

        private final String value;

        SetFormulaMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** The style of ranges of cells. */
    public enum SetCellStyleMethod {
        /**
         * Several constants differ from their keys, such as BACKCOLOR giving "bc" and
         * DIRECTIONALIGN giving "va", so name() cannot stand in for k(). R, C, RC and CC are the
         * same strings CellColorRange.transToCellMaps writes for each range.
         */
        SETCELLSTYLE("setCellStyle"), R("r"), C("c"), RC("rc"), CC("cc"), RANGE("range"), STYLE("style"), BACKCOLOR("bc"), HORIZONTALALIGN("ha"), DIRECTIONALIGN("va"), FORMAT("fm");

        private final String value;

        SetCellStyleMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Cells that pick from a list. */
    public enum SetF7TypeCellMethod {
        /**
         * DISPLAYSTYLE gives "dst"; the range keys R, C, RC, CC and RANGE match those of
         * SetCellStyleMethod.
         */
        SETF7TYPECELL("setF7TypeCell"), R("r"), C("c"), RC("rc"), CC("cc"), RANGE("range"), SELECTTYPE("selectType"), DISPLAYSTYLE("dst");

        private final String value;

        SetF7TypeCellMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** The whole workbook. */
    public enum SetSpreadJsonMethod {
        SETSPREADJSON("setSpreadJson");

        private final String value;

        SetSpreadJsonMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** The whole workbook, sent back. */
    public enum GetSpreadJsonMethod {
        /**
         * The constant GETSPREADMETHOD gives "getSpreadJson", so its name and its key do not line
         * up.
         */
        GETSPREADMETHOD("getSpreadJson");

        private final String value;

        GetSpreadJsonMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** The widths of columns. */
    public enum SetColumnsWidthMethod {
        SETCOLUMNSWIDTH("setColumnsWidth"), INDEX("index"), NUM("num");

        private final String value;

        SetColumnsWidthMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** The heights of rows. */
    public enum SetRowsHeightMethod {
        /**
         * Only the method's name is given; no parameter keys are listed.
         */
        SETROWSHEIGHT("setRowsHeight");

        private final String value;

        SetRowsHeightMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Locked cells. */
    public enum LockCellMethod {
        /**
         * LOACKCELL gives "lockCell"; reach the key through k() and not through the constant's
         * spelling.
         */
        LOACKCELL("lockCell"), R("r"), C("c"), RC("rc"), CC("cc");

        private final String value;

        LockCellMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Cells cleared. */
    public enum ResetCellMethod {
        RESETCELL("resetCell"), RANGE("range");

        private final String value;

        ResetCellMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Frozen rows and columns. */
    public enum SetFrozenSheetMethod {
        FROZENSHEET("setFrozenSheet"), R("r"), C("c"), TR("tr"), TC("tc"), FLC("flc"), SI("si");

        private final String value;

        SetFrozenSheetMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Merged cells. */
    public enum SetSpanMethod {
        SETSPAN("setSpan"), RANGE("range");

        private final String value;

        SetSpanMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Locked toolbar items. */
    public enum LockToolbarItemsMethod {
        LOCKTOOLBARITEMS("lockToolbarItems"), NAME("name"), ISLOCK("isLock");

        private final String value;

        LockToolbarItemsMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Hidden context menu items. */
    public enum HideContextMenuItemsMethod {
        HIDECONTEXTMENUITEMS("hideContextMenuItems"), NAME("name"), ISHIDE("isHide");

        private final String value;

        HideContextMenuItemsMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Context menu items added. */
    public enum AddContextMenuItemsMethod {
        ADDCONTENTMENUITEMS("addContextMenuItems"), CALLBACK("callback"), ITEMS("items");

        private final String value;

        AddContextMenuItemsMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** The zoom. */
    public enum SetZoomChangeOptions {
        /**
         * The single constant is written in mixed case and gives "setZoomChangeLicense".
         */
        SetZoomChangeLicenseOptions("setZoomChangeLicense");

        private final String value;

        SetZoomChangeOptions(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** The status bar. */
    public enum SetDisplayContentMethod {
        /**
         * Most constants here are written exactly as their keys, lower case included (key, w, fc,
         * gr, s); SETDISPALYCONTENT and TEXT are the ones that differ.
         */
        SETDISPALYCONTENT("setDisplayContent"), key("key"), TEXT("text"), w("w"), fc("fc"), gr("gr"), s("s");

        private final String value;

        SetDisplayContentMethod(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** The top toolbar closed. */
    public enum CloseToolBar {
        CLOSETOOLBAR("closeToolBar");

        private final String value;

        CloseToolBar(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Options of the workbook. */
    public enum SetWorkbookOptions {
        /**
         * The first constant has the enum's own name; Java tells the type and the constant apart
         * by context, so SetWorkbookOptions.SetWorkbookOptions.k() gives "setWorkbookOptions".
         * AllowCopyPasteExcelStyle starts upper case while its key starts lower case.
         */
        SetWorkbookOptions("setWorkbookOptions"), allowExtendPasteRange("allowExtendPasteRange"), AllowCopyPasteExcelStyle("allowCopyPasteExcelStyle"), defaultDragFillType("defaultDragFillType");

        private final String value;

        SetWorkbookOptions(String key) {
            this.value = key;
        }

        public String k() {
            return value;
        }
    }

    /** Toolbar items, by their names in the browser. */
    public enum ToolbarItemNamesEnum {
        /**
         * These constants carry no key of their own, so name() is the only string they give, and
         * renaming a constant changes that string.
         */
        SwitchView, UploadFile
    }

    /** Context menu items, by their names in the browser. */
    public enum ContextMenuItemNamesEnum {
        /**
         * As with the toolbar items, only name() gives each item's string, so spellings such as
         * rowHeaderinsertCopiedCells must stay exactly as they are.
         */
        insertCopiedCells, rowHeaderinsertCopiedCells, colHeaderinsertCopiedCells, insertCutCells, rowHeaderinsertCutCells,
        colHeaderinsertCutCells, richText, deleteRowOrColumns, sort, insertComment, cellsFormat, pasteFormula, pasteFormulaFormatting
    }
}
