package com.jalbelia.dailycouple;

public final class Manifest {
    public static final class permission {
        /**
         * Custom permission names, built by prefixing the app package name.
         */
        public static final String C2D_MESSAGE="com.jalbelia.dailycouple.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.jalbelia.dailycouple.permission.MAPS_RECEIVE";
    }
}
