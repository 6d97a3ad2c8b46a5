/*
 * Checks that a PPM run with build 128178 writes its audit as a text file under SERVER_HOME
 * instead of database rows. Files already in the audit folder are deleted first, so exactly one
 * file is expected after constructAuditObject. The file's contents hold the run's STATUS, ORIGIN
 * and BUILDNUMBER fields and one entry per table, and DBATableDetails stays empty.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PpmFileAuditTest extends DBATestSupport {

    @Test
    void ppmRunBelowTheAuditBuildWritesTheAuditFileInsteadOfRows() throws Exception {
        File auditFolder = new File(DBAConstants.SERVER_HOME + "Patch" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_AuditData");
        // listFiles returns null when the folder does not exist, so the loop falls back to an
        // empty array.
        File[] earlierFiles = auditFolder.listFiles();
        for (File earlierFile : earlierFiles == null ? new File[0] : earlierFiles) {
            earlierFile.delete();
        }
        // The build 128178 is lower than the 128200 used by the tests that expect rows.
        DBAParams dbaParams = newParams(DBAType.PPM, 128178, false);
        DBAAuditUtil auditUtil = DBAAuditUtil.getInstance(0, dbaParams);
        dbaParams.tableDiffMap.put("T_FAIL", new HashMap<>(Map.of(SubTaskType.NULL_COL, "nulls")));
        DBAParams.actionFailureMessage.append("null fix failed");
        auditUtil.auditActionFailure("T_FAIL", SubTaskType.NULL_COL.getSubTaskTypeID(), 1);

        auditUtil.constructAuditObject();

        File[] auditFiles = auditFolder.listFiles();
        assertEquals(1, auditFiles.length);
        // The expected name is DBAAuditData_ followed by a capitalised word, one or two digits, an
        // underscore, six digits and .txt. The failure message shows the actual name.
        assertTrue(auditFiles[0].getName().matches("DBAAuditData_[A-Z][a-z]+\\d{1,2}_\\d{6}\\.txt"), auditFiles[0].getName());
        String audit = Files.readString(auditFiles[0].toPath());
        assertTrue(audit.contains("STATUS=1") && audit.contains("ORIGIN=2") && audit.contains("BUILDNUMBER=128178"), audit);
        // The table's entry nests its scan-failure and action-failure records, with fields
        // separated by " :: ".
        assertTrue(audit.contains("T_FAIL=DBATableDetails {0 :: 1 :: [DBAScanFailureAudit {1 :: nulls}] :: [DBAActionFailureAudit {1 :: null fix failed :: 1 :: 0}]}"), audit);
        // Writing the file must not also add rows.
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM DBATableDetails"));
    }
}
