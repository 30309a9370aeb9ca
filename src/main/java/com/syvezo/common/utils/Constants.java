/*
 * Holds shared constants: separators and punctuation for building text, currency strings, and
 * grouped values for app edition, sex codes and module names.
 */
package com.syvezo.common.utils;

public class Constants {

    public static final String AND = "&";

    public static final String NEWLINE = "\n";

    public static final String HYPHEN = "-";

    public static final String SPACE = " ";

    public static final String SLASH = "/";

    public static final String RMB = "\uffe5";

    public static final String YUAN = "\u5143";

    public static final String OK = "OK";

    public static final String COLON = ":";

    public static final String COMMA = ",";

    /**
     * Nested interfaces act as namespaces here, and their fields are implicitly public static
     * final.
     */
    public interface AppEdition {
        public static final String PUBLIC = "cmm";
        public static final String SPECIAL = "";
    }

    public interface Sex {
        /**
         * Integer codes: male is 1 and female is 0.
         */
        public static final int MALE = 1;
        public static final int FEMALE = 0;
    }

    public interface AppModule {
        /**
         * Module names are case-sensitive strings (ruralBus keeps its capital B), and JSON key
         * lookups such as CityManager.checkFunction compare keys exactly.
         */
        public static final String CONTROL = "control";
        public static final String ACCIDENT = "accident";
        public static final String BUS = "bus";
        public static final String BIKE = "bike";
        public static final String TRAIN = "train";
        public static final String KUAIDI = "kuaidi";
        public static final String COACH = "coach";
        public static final String RURALBUS = "ruralBus";
        public static final String NEARBY = "nearby";
        public static final String SUBWAY = "subway";
        public static final String FLIGHT = "flight";
        public static final String TAXI = "taxi";
        public static final String NAVIGATION = "navigation";
        public static final String ROAD = "road";
        public static final String USER = "user";
        public static final String SET = "set";
        public static final String SHARE = "share";
        public static final String TRAFFIC = "traffic";
        public static final String BARCODE = "barcode";
        public static final String PARK = "park";
    }
}
