/*
 * Holds the server home path and the run-origin enum that the analyzer and the audit share.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.standalone.SHCConstants;

import java.io.File;

public class DBAConstants {

    /**
     * The server home with a trailing separator, so that a folder name can be appended.
     */
    public static final String SERVER_HOME = SHCConstants.SERVER_HOME + File.separator;

    /**
     * Who started the analyzer. The ID is stored as ORIGIN in SHCDetails.
     */
    public enum DBAType {
        SCHEDULER(1),
        PPM(2);

        private final int dbaTypeID;

        /**
         * The ID is fixed per constant, so reordering the constants does not change the stored
         * ORIGIN values.
         */
        DBAType(int dbaTypeID) {
            this.dbaTypeID = dbaTypeID;
        }

        public int getDBATypeID() {
            return dbaTypeID;
        }
    }
}
