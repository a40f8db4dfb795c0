/*
 * Holds a fixed table that pairs touch controller series names with integer codes; NameToCode
 * turns a name into its code by a linear, case-insensitive scan. The table is static and built
 * once when the class loads, and nothing in the class changes it. An unknown name gives 0, a value
 * no entry uses, so callers can treat 0 as not found.
 */
package fts.jni.bridge;

public class FT_Base {

    /**
     * Names are unique even when case is ignored, so lookup order never changes a result. Codes
     * are not unique: FT8006M and FT8201 both carry 0x0300, so a code cannot be mapped back to a
     * single name.
     */
    static IC_Series[] IC_SeriesList =
            {
                    new IC_Series(0x10, "FT5X36"),
                    new IC_Series(0x11, "FT5X36i"),
                    new IC_Series(0x12, "FT3X16"),
                    new IC_Series(0x13, "FT3X26"),
                    new IC_Series(0x21, "FT5X46"),
                    new IC_Series(0x22, "FT5X46i"),
                    new IC_Series(0x23, "FT5526"),
                    new IC_Series(0x24, "FT3X17"),
                    new IC_Series(0x25, "FT5436"),
                    new IC_Series(0x26, "FT3X27"),
                    new IC_Series(0x27, "FT5526I"),
                    new IC_Series(0x28, "FT5416"),
                    new IC_Series(0x29, "FT5426"),
                    new IC_Series(0x2a, "FT5435"),
                    new IC_Series(0x2b, "FT7681"),
                    new IC_Series(0x2c, "FT7661"),
                    new IC_Series(0x2d, "FT7511"),

//				FT6X00
                    new IC_Series(0x30, "FT6X06"),
                    new IC_Series(0x31, "FT3X06"),

//				FT61X0
                    new IC_Series(0x40, "FT6X36"),
                    new IC_Series(0x41, "FT3X07"),
                    new IC_Series(0x42, "FT6416"),
                    new IC_Series(0x43, "FT6426"),
//				AS5201
                    new IC_Series(0x44, "FT7401"),
                    //FT3x07U
                    new IC_Series(0x45, "FT3407U"),

//				FT5X16
                    new IC_Series(0x50, "FT5X16"),
                    new IC_Series(0x51, "FT5X12"),

//				FT5606
                    new IC_Series(0x60, "FT5506"),
                    new IC_Series(0x61, "FT5606"),
                    new IC_Series(0x62, "FT5816"),

//				FT5822
                    new IC_Series(0x70, "FT5822"),
                    new IC_Series(0x71, "FT5626"),
                    new IC_Series(0x72, "FT5726"),
                    new IC_Series(0x73, "FT5826B"),
                    new IC_Series(0x74, "FT3617"),
                    new IC_Series(0x75, "FT3717"),
                    new IC_Series(0x76, "FT7811"),
                    new IC_Series(0x77, "FT5826S"),

//				FT5x06M
                    new IC_Series(0x80, "FT5306"),
                    new IC_Series(0x81, "FT5406"),

//				FT8606
                    new IC_Series(0x90, "FT8606"),

//				FT8716
                    new IC_Series(0xA0, "FT8716"),
                    new IC_Series(0x400, "FT8716U"),

//				FT3c47u
                    new IC_Series(0xB0, "FT3C47U"),
//				FT8607
                    new IC_Series(0xC0, "FT8607"),

//				FT8707
                    new IC_Series(0xD0, "FT8707"),

//				FT8736
                    new IC_Series(0xE0, "FT8736"),

//				FT3d47
                    new IC_Series(0xF0, "FT3D47"),

                    new IC_Series(0x100, "FTE716"),

//				FT8006M
                    new IC_Series(0x0300, "FT8006M"),

//                FT8201
                    new IC_Series(0x0300, "FT8201"),

//				51XX
                    new IC_Series(0x0200, "FT5442"),


            };

    /**
     * Example: "ft5x46i" matches "FT5X46i" and returns 0x22. A null argument matches nothing,
     * since equalsIgnoreCase returns false for null, and so also yields 0.
     */
    public static int NameToCode(String strName) {
        for (int i = 0; i < IC_SeriesList.length; i++) {
            if (IC_SeriesList[i].strName.equalsIgnoreCase(strName)) {
                return IC_SeriesList[i].iCode;
            }
        }
        return 0;
    }

    /**
     * Immutable name and code pair; the constructor takes the code first, matching the order used
     * in the table.
     */
    static class IC_Series {
        public final String strName;
        public final int iCode;

        IC_Series(int iCode, String strName) {
            this.iCode = iCode;
            this.strName = strName;
        }
    }
}
