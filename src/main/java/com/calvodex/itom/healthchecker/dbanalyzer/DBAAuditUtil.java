/*
 * Collects per-table results of a database analyzer run and stores them either as rows under one
 * server health check ID or, for a PPM run on a base build below
 * SHCConstants.SHC_AUDIT_BUILD_NUMBER, as a text file. Callers record subtask failures through
 * auditActionFailure, per-table outcomes are built by constructAuditObject(String) and batched in
 * auditDataMap, and constructAuditObject() ends the run by promoting granular-blocked failures,
 * flushing the batch and writing the end status. The health check ID is resolved on the first
 * flush and reused for every later batch, and the failure map, the failure flag and the ID persist
 * on the single instance between these calls. Other methods read earlier scheduler runs from
 * SHCDetails and DBATableDetails, load status-2 failures for a restart, and update or delete those
 * rows once the restarted action finishes.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAAuditUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * Run inputs and shared maps (connection, tableDiffMap, granularBlockedMap, restart maps),
     * which this class reads and which fetchRestartAction also fills.
     */
    private DBAParams dbaParams;
    /**
     * Single instance for the process; getInstance only creates it on the first call.
     */
    private static DBAAuditUtil dbaAuditUtil;
    /**
     * Pending batch of table name to details. It is cleared after every flush attempt, so a name
     * only blocks duplicates until the next flush.
     */
    private Map<String, DBATableDetails> auditDataMap;
    /**
     * Table name to the failures recorded by auditActionFailure. The same list objects are handed
     * to DBATableDetails, so status changes made later in updateGranularBlockedTables show in any
     * entry still waiting in the batch.
     */
    private Map<String, List<DBAActionFailureAudit>> actionFailureMap;
    /**
     * Number of newly added tables that triggers an intermediate flush; 0 or a negative value
     * disables those flushes, leaving only the final one. The counter below counts tables added
     * since the last flush.
     */
    private int auditFrequencyLimit;
    private int auditFrequencyCounter;
    /**
     * Stays -1 until the first flush resolves it; in a PPM run it remains -1 if the
     * server.health.check.id property is absent.
     */
    protected long shcID = -1;

    /**
     * Set when any table is built with action failures and never reset; it drives the end status,
     * the file STATUS and the flag sent with the central upload.
     */
    private boolean isDBAActionFailed = false;
	/**
	 * Set only by constructAuditObject() just before the final write, so intermediate batch
	 * flushes never record an end status.
	 */
	private boolean isDBACompleted = false;

    /**
     * Guards the one-time ID resolution and, for non-PPM runs, the one-time cleanup of old
     * entries.
     */
    protected boolean  isSHCIDInitialized = false;

    private UpgradeSHCCommonUtil upgradeSHCCommonUtil;

    /**
     * Starts with empty maps and a zero counter; the shared health check helper is fetched once
     * here and used for ID creation, trimming, end status and upload.
     */
    private DBAAuditUtil( int auditFrequencyLimit, DBAParams dbaParams){
        auditDataMap = new HashMap<>();
        actionFailureMap = new HashMap<>();
        this.auditFrequencyLimit = auditFrequencyLimit;
        this.auditFrequencyCounter = 0;
        this.dbaParams = dbaParams;
        upgradeSHCCommonUtil = UpgradeSHCCommonUtil.getInstance();

    }

    /**
     * Later calls return the first instance and ignore their arguments, so the limit and params
     * given on the first call hold for the whole process.
     */
    public static DBAAuditUtil getInstance( int auditFrequencyLimit, DBAParams dbaParams){
        if( dbaAuditUtil == null ){
            dbaAuditUtil = new DBAAuditUtil( auditFrequencyLimit, dbaParams );
        }
        return dbaAuditUtil;
    }

    /**
     * Writes the pending batch in one DataAccess.add: a DBATableDetails row per table plus its
     * scan and action failure child rows. Any exception is logged rather than thrown, and the
     * batch is cleared either way, so a failed batch is dropped rather than retried.
     */
    private void auditDataToDatabase(){
        try{
            DataObject dataObj = DataAccess.constructDataObject();

            // The ID is fetched once; a PPM run takes it from a system property, any other run
            // creates it through the helper and then prunes old entries.
            if( !isSHCIDInitialized ) {

                if (dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM) {
                    shcID = Long.parseLong(System.getProperty("server.health.check.id","-1"));
                    logger.log(Level.INFO, "shcID is already initialized with health check execution :: shcID [{0}]", shcID);
                }
                else {
                    shcID = upgradeSHCCommonUtil.getHealthCheckID(dbaParams.analyzerName, dbaParams.baseBuildNumber, dbaParams.ppmBuildNumber, dbaParams.analyzerConfig.getDBAType().getDBATypeID(), dbaParams.dbaStartTime, dbaParams.isServerRunning, 2);
                    logger.log(Level.INFO, "Server health check ID is initialized is [{0}]", shcID);
                    // Cleanup runs only here, so it happens at most once per instance and never
                    // for PPM runs.
                    cleanupOldSHCEntries();
                }
                isSHCIDInitialized = true;
            }

            logger.log(Level.INFO, "Going to audit the DBAnalyzer table details :: auditDataMap [{0}]", auditDataMap.toString());
            for( Map.Entry<String, DBATableDetails> entry : auditDataMap.entrySet() ){
                // Every table row carries the run's ID, so later queries by SHCID return exactly
                // the tables of this run.
                Row shcRow = new Row("DBATableDetails");
                shcRow.set("SHCID", shcID);
                shcRow.set("TABLENAME", entry.getKey());
                shcRow.set("SCANSTATUS", entry.getValue().getScanStatus());
                shcRow.set("ACTIONSTATUS", entry.getValue().getActionStatus());
                // Values are generated before the child rows below read TABLEID from this row,
                // which is what links them to it.
                DataAccess.generateValues(shcRow);
                dataObj.addRow(shcRow);

                // Tables with action status 2 were built with null lists, so skipping them here
                // avoids iterating a null scan list.
                if( entry.getValue().getActionStatus() != 2 ) {
                    for (DBAScanFailureAudit dbaScanFailureAudit : entry.getValue().getDBAScanFailureAudit()) {
                        // Null and empty entries are skipped; remarks are trimmed to 2000
                        // characters by the helper.
                        if ( dbaScanFailureAudit != null && !dbaScanFailureAudit.isEmpty() ) {
                            Row scanRow = new Row("DBAScanFailureAudit");
                            scanRow.set("TABLEID", shcRow.get("TABLEID"));
                            scanRow.set("ANALYSISTYPE", dbaScanFailureAudit.getAnalysisType());
                            scanRow.set("REMARKS", upgradeSHCCommonUtil.getTrimmedMessage(dbaScanFailureAudit.getRemarks(), 2000));
                            dataObj.addRow(scanRow);
                        }
                    }
                }

                // Only status 1 carries an action failure list; status 0 and 2 entries hold null
                // there.
                if ( entry.getValue().getActionStatus() == 1 ) {

                    for (DBAActionFailureAudit dbaActionFailureAudit : entry.getValue().getDBAActionFailureAudit()) {
                        if ( dbaActionFailureAudit != null && !dbaActionFailureAudit.isEmpty()) {
                            Row failureRow = new Row("DBAActionFailureAudit");
                            failureRow.set("TABLEID", shcRow.get("TABLEID"));
                            failureRow.set("ANALYSISTYPE", dbaActionFailureAudit.getAnalysisType());
                            failureRow.set("ERRORMESSAGE", upgradeSHCCommonUtil.getTrimmedMessage(dbaActionFailureAudit.getErrorMessage(), 2000));
                            failureRow.set("STATUS", dbaActionFailureAudit.getStatus());

                            // The failure is flagged as granular-blocked when any blocked subtask
                            // for this table has the same ID as its analysis type; for example,
                            // blocked subtasks {3, 5} and analysis type 5 give 1, while type 4
                            // gives 0.
                            List<DBASubTask.SubTaskType> granularBlockedList = dbaParams.granularBlockedMap.get(entry.getKey());
                            int isGranularBlocked = 0;
                            if (granularBlockedList != null) {
                                for (DBASubTask.SubTaskType subTaskType : granularBlockedList) {
                                    if (subTaskType.getSubTaskTypeID() == dbaActionFailureAudit.getAnalysisType()) {
                                        isGranularBlocked = 1;
                                    }
                                }
                            }
                            failureRow.set("ISGRANULARBLOCK", isGranularBlocked);
                            dataObj.addRow(failureRow);
                        }
                    }
                }
            }

            // An empty batch (for example when every table was a duplicate) skips the database
            // call.
            if( !dataObj.isEmpty() ) {
                DataAccess.add(dataObj);
            }

            // Only the final flush from constructAuditObject() gets here with the flag set; PPM
            // runs leave the end status to the surrounding health check run.
            if (isDBACompleted) {

                if (dbaParams.analyzerConfig.getDBAType() != DBAConstants.DBAType.PPM) {
                    // The end status is computed twice from the same state; the message reads
                    // successful only for 0, so a restart status of 4 is written with the failed
                    // text, followed by the fixed suffix with 100.
                    upgradeSHCCommonUtil.updateSHCEndStatus( shcID, new Timestamp( System.currentTimeMillis() ),
                            getDBAEndStatus(), ((getDBAEndStatus() == 0) ?
                                    "Server health check is successful" :
                                    "Server health check is failed") + "::::" + 100);

                    logger.log(Level.INFO, "DBA end status is audited successfully in the database");
                } else {
                    logger.log(Level.INFO, "Returning without auditing the DBA end status since the current execution is from server health check");
                }
            }

        }
        catch( Exception e ){
            logger.log(Level.SEVERE, "Exception while auditing the DBA table details :: ", e);
        } finally {
            // Clearing in finally keeps a failed batch from being written again on the next flush
            // and frees the names for reuse.
            auditDataMap.clear();
        }

    }

    /**
     * Adds one table's details to the batch and flushes once the counter reaches the limit. With a
     * limit of 3, the third new table flushes all three and resets the counter to 0; a repeated
     * name is logged and does not count.
     */
    private void auditTableDetails( String tableName, DBATableDetails dbaTableDetails ){

        if( !auditDataMap.containsKey( tableName ) ){
            auditDataMap.put( tableName, dbaTableDetails );
            auditFrequencyCounter += 1;
            if( (auditFrequencyLimit > 0) && (auditFrequencyCounter >= auditFrequencyLimit) ){
                auditDataToDatabase();
                auditFrequencyCounter = 0;
            }
        }
        else {
            logger.log(Level.WARNING, "Returning without auditing the DBA table details for table [{0}] since the same is already present :: dbaTableDetails [{1}]", new Object[]{tableName, dbaTableDetails.toString()});
        }

    }

    /**
     * Finishes the run. A restart action returns at once, so no table rows, end status or upload
     * are produced for it.
     */
    protected void constructAuditObject() {
        if (dbaParams.isRestartAction) {
            logger.log(Level.INFO, "Returning without constructing DBA audit as this is restart action.");
            return;
        }

        // For a SCHEDULER run with a nonzero limit the tables are not built here; only entries
        // already added through constructAuditObject(String) are flushed.
        if( dbaParams.analyzerConfig.getDBAType() != DBAConstants.DBAType.SCHEDULER || auditFrequencyLimit == 0) {

            for (String tableName : dbaParams.tableDiffMap.keySet()) {
                constructAuditObject(tableName);
            }
        }

        // Granular-blocked statuses are promoted before the flag and flush, so entries still in
        // the batch carry the promoted statuses.
        updateGranularBlockedTables();
        isDBACompleted = true;
        // PPM runs on a base build below the audit build number write a file instead of database
        // rows, and no end status or upload follows.
        if( dbaParams.baseBuildNumber < SHCConstants.SHC_AUDIT_BUILD_NUMBER && dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM ) {
            writeAuditDataIntoFile();
        } else {
            auditDataToDatabase();

            // Uploading data to central.
            if (dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.SCHEDULER) {
                // The upload uses the ID resolved by the flush above and sends 1 when any table
                // had action failures, else 0.
                upgradeSHCCommonUtil.sendHealthCheckDataToCentral(shcID, ( isDBAActionFailed ? 1 : 0 ), dbaParams.isPgSQLDB);
            }

        }
    }

    /**
     * Builds the details for one table and queues them; nothing happens when auditing is off, and
     * exceptions are logged so one table cannot stop the others.
     */
    protected void constructAuditObject( String tableName ) {

        if( !dbaParams.analyzerConfig.isAudit() ){
            logger.log(Level.WARNING, "Returning without auditing the DBA audit data since isAudit is false");
            return;
        }

        try{
            // Scan status is 1 when the table appears in the scan failure map, else 0, whatever
            // branch follows.
            int scanStatus = dbaParams.tableScanFailureMap.containsKey( tableName ) ? 1 : 0;

            // A table whose diff is empty, or whose every value reads "skipped" ignoring case,
            // gets action status 2 with no lists; this check comes first, so recorded failures for
            // such a table are not audited.
            if( dbaParams.tableDiffMap.containsKey( tableName ) && (dbaParams.tableDiffMap.get( tableName ).isEmpty() ||
                    dbaParams.tableDiffMap.get( tableName ).values().stream().allMatch( value -> "skipped".equalsIgnoreCase(value.toString()))) ){
                DBATableDetails dbaTableDetails = new DBATableDetails( scanStatus, 2, null, null );
                auditTableDetails( tableName, dbaTableDetails );
            }

            else if( actionFailureMap.containsKey( tableName ) && ! actionFailureMap.get( tableName ).isEmpty() ){
                isDBAActionFailed = true;
                DBATableDetails dbaTableDetails = new DBATableDetails( scanStatus, 1, actionFailureMap.get( tableName ), getScanReportForTable(tableName) );
                auditTableDetails( tableName, dbaTableDetails );
            }
            else if( dbaParams.tableDiffMap.containsKey( tableName ) && ! dbaParams.tableDiffMap.get( tableName ).isEmpty() &&
                    (!actionFailureMap.containsKey( tableName ) ||
                            (actionFailureMap.containsKey( tableName ) && actionFailureMap.get( tableName ).isEmpty()))
            ){
                DBATableDetails dbaTableDetails = new DBATableDetails( scanStatus, 0, null, getScanReportForTable(tableName) );
                auditTableDetails( tableName, dbaTableDetails );
            }
            else{
                // Reached when the table is neither in the diff map nor has failures, so nothing
                // is queued.
                logger.log(Level.WARNING, "Returning without constructing the audit object for table [{0}] :: tableDiffMap :: [{1}] :: actionFailureMap [{2}]", new Object[]{tableName, dbaParams.tableDiffMap.get( tableName ), actionFailureMap.get( tableName )});
            }
        }
        catch( Exception e ){
            logger.log(Level.SEVERE, "Exception occurred while constructing the audit object for table audit", e );
        }

    }

    /**
     * Records one subtask failure for a table. The status may first be lowered by
     * verifyAndGetStatus, and the message comes from the static buffer in DBAParams.
     */
    protected void auditActionFailure( String tableName, int subTaskTypeID, int status ){

		status = verifyAndGetStatus(subTaskTypeID, status);

		// The message must be read before the buffer is reset on the next line, otherwise this
		// failure would lose it or the next one would inherit it.
		DBAActionFailureAudit dbaActionFailureAudit = new DBAActionFailureAudit( subTaskTypeID, DBAParams.actionFailureMessage.toString(), status );

		DBAUtil.initializeActionFailureMessage();
		logger.log(Level.INFO, "dbaActionFailureAudit :: {0}", dbaActionFailureAudit);
		logger.log(Level.INFO, "actionFailureMap :: {0}", actionFailureMap);

		// An entry is empty only when type and status are -1 and the message is empty, so almost
		// every call appends one entry to the table's list, creating the list on the first
		// failure.
		if( !dbaActionFailureAudit.isEmpty() ){
			List<DBAActionFailureAudit> dbaActionFailureAuditList = actionFailureMap.getOrDefault( tableName, new ArrayList<>() );
			dbaActionFailureAuditList.add( dbaActionFailureAudit );
			actionFailureMap.put( tableName, dbaActionFailureAuditList );
			logger.log(Level.INFO, "Action failure is successfully audited actionFailureMap for table [{0}]", tableName);
		}
	}

	/**
	 * Downgrades status 1 to 0 for a PPM run with granular block enabled when the subtask is not
	 * among the new change analysis subtasks; for example, status 1 for a subtask outside that set
	 * returns 0, while any other status or run type is returned unchanged.
	 */
	private int verifyAndGetStatus(int subTaskTypeID, int status) {
		logger.log(Level.INFO, "subTaskTypeID [{0}] :: status [{1}] :: dbaParams.analyzerConfig.isGranularBlock() [{2}]", new Object[] {subTaskTypeID, status, dbaParams.analyzerConfig.isGranularBlock()});
		//	In case of PPM, a failed subtask that is not part of the new change analysis subtasks is not marked as failure.
		if( dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM && dbaParams.analyzerConfig.isGranularBlock() && status == 1 ){
			if( dbaParams.analyzerConfig.getDBATaskDetails( DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS ).getSubTasks().keySet().stream().noneMatch( key -> key.getSubTaskTypeID() == subTaskTypeID ) ){
				status = 0;
			}
		}
		return status;
	}

	/**
	 * For each table with blocked subtasks, sets every matching recorded failure to status 1
	 * unless it is already 2, so status-2 entries stay as they are.
	 */
	private void updateGranularBlockedTables(){
		for( Map.Entry<String, List<DBASubTask.SubTaskType>>  entry : dbaParams.granularBlockedMap.entrySet() ){
			List<DBAActionFailureAudit> dbaActionFailureAuditList = actionFailureMap.get( entry.getKey() );

            if( dbaActionFailureAuditList != null ) {
                for( DBASubTask.SubTaskType  subTaskType : entry.getValue() ) {

                    dbaActionFailureAuditList.stream().filter( obj -> obj.getAnalysisType() == subTaskType.getSubTaskTypeID() ).forEach(obj -> {
                        logger.log(Level.INFO, "Checking the restart required subtask [{0}] status [{1}]", new Object[]{obj.getAnalysisType(), obj.getStatus()});
                        if( obj.getStatus() != 2 ) {
                            obj.setStatus(1);
                        }
                    });

                    logger.log(Level.INFO, "The failure status is updated successfully for table [{0}] with subtask [{1}]", new Object[]{entry.getKey(), subTaskType.getSubTaskTypeID()});
                }

                // Putting back the same list object changes nothing in the map; the updates were
                // made in place on its entries.
                actionFailureMap.put( entry.getKey(), dbaActionFailureAuditList );
                logger.log(Level.INFO, "The failure status is updated in actionFailureMap for table [{0}]", entry.getKey());
            }
            else{
                logger.log(Level.SEVERE, "The table present in granularBlockedMap is not present in actionFailureMap :: TableName [{0}] :: granularBlockedMap [{1}] :: actionFailureMap [{2}]", new Object[]{entry.getKey(), dbaParams.granularBlockedMap, actionFailureMap });
            }

        }
    }

    /**
     * Returns the table names audited under the last scheduler run when that run was interrupted
     * on the same base build; otherwise, or on any error, the list is empty.
     */
    protected List<String> getCompletedTablesFromPrevScheduler(){

        List<String> tableList = new ArrayList<>();

        try{
            if( dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.SCHEDULER ) {

                logger.log(Level.INFO, "Going to fetch the completed tables list of previous DBA scheduler scan");

                // This local ID shadows the field, so the current run's ID is left untouched.
                long shcID = getLastSchedulerID(true);

                if( shcID != -1 ){
                    tableList = getTablesListForSHCID( shcID );
                }
                else{
                    logger.log(Level.INFO, "table list retrieving skipped as the shcID is -1.");
                }

            }
            else{
                logger.log(Level.INFO, "Returned without fetching the completed tables list from previous scheduler scan since the current ORIGIN is not from SCHEDULER");
            }
        }
        catch( Exception ex ){
            logger.log(Level.SEVERE, "Exception while fetching the interrupted DBA scheduler scan ID", ex);
        }

        logger.log(Level.INFO, "getCompletedTablesFromPrevScheduler :: tableList [{0}]", tableList);
        return tableList;
    }

    /**
     * Looks only at the newest ORIGIN 1 row in SHCDetails. Its ID is returned when its build
     * matches the base build and either isInterrupted is false or its status is 2; for example, a
     * newest row with status 0 and isInterrupted true gives -1.
     */
    protected long getLastSchedulerID( boolean isInterrupted ){
        long shcID = -1;

        if( dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.SCHEDULER ){
            try{

                logger.log(Level.INFO, "Going to fetch the completed tables list of previous DBA scheduler scan");
                SelectQueryImpl sq = new SelectQueryImpl(new Table("SHCDetails"));
                Criteria criteria = new Criteria(new Column("SHCDetails", "ORIGIN"), 1, QueryConstants.EQUAL);
                sq.addSelectColumn(new Column("SHCDetails", "*"));
                sq.addSortColumn( new SortColumn( new Column("SHCDetails", "SHCID"), false) ); // Sorting in descending order
                sq.setCriteria( criteria );
                DataObject dataObj = DataAccess.get(sq);
                Iterator<Row> itr =  dataObj.getRows("SHCDetails");

                // Only the first row of the descending sort is checked; older rows are never
                // considered even when the newest one does not qualify.
                if( itr.hasNext() ){
                    Row row = itr.next();
                    // Values are parsed from their text form, so a null or non-numeric column
                    // throws and the catch returns -1.
                    int status = Integer.parseInt( String.valueOf( row.get( "STATUS" ) ) );
                    int buildNumber = Integer.parseInt( String.valueOf( row.get( "BUILDNUMBER" ) ) );
                    logger.log(Level.INFO, "Previous scheduler scan state :: status [{0}] :: buildNumber [{1}]", new Object[]{status, buildNumber});

                    if( buildNumber == dbaParams.baseBuildNumber ) {
                        if( (status == 2 && isInterrupted) || !isInterrupted ) {
                            shcID = Long.parseLong(String.valueOf(row.get("SHCID")));
                        }
                    }
                    else{
                        logger.log(Level.INFO, "Build number from last scan :: {0} is different than the current build number :: {1}", new Object[]{buildNumber, dbaParams.baseBuildNumber });
                    }

                }

            }
            catch( Exception e ){
                logger.log(Level.SEVERE, "Exception while fetching the interrupted DBA scheduler scan ID", e);
                shcID = -1;
            }
        }
        else{
            logger.log(Level.INFO, "Returned without fetching the completed scheduler id from previous scheduler scan since the current ORIGIN is not from SCHEDULER");
        }
        logger.log(Level.INFO, "Previous scheduler ID :: {0}", shcID);
        return shcID;
    }

    /**
     * Returns the start time of the given run, or null for ID -1, for a missing row or on any
     * error.
     */
    protected Timestamp getLastSchedulerStartTime( long shcID ){
        Timestamp timeStamp = null;
        try {

            if( shcID != -1 ){
                DataObject dObj = getSchedulerDOvsID( shcID );
                Iterator<Row> itr =  dObj.getRows("SHCDetails");

                if( itr.hasNext() ){
                    Row row = itr.next();
                    // Timestamp.valueOf needs the JDBC text form yyyy-mm-dd hh:mm:ss[.f...]; any
                    // other form throws and the result stays null.
                    timeStamp = Timestamp.valueOf( String.valueOf( row.get( "STARTTIME" ) ) );
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the last scheduler started time ", ex);
        }
        logger.log(Level.INFO, "Previous scheduler started time :: {0}", timeStamp);
        return timeStamp;
    }

    /**
     * Returns the run name for the given ID, or null for ID -1, a missing row or an error; a null
     * SHCNAME value comes back as the text "null" through String.valueOf.
     */
    protected String getLastScheduleAnalyzerName( long shcID ){
        String analyzerName = null;
        try {
            if( shcID != -1 ){
                DataObject dObj = getSchedulerDOvsID( shcID );
                Iterator<Row> itr =  dObj.getRows("SHCDetails");
                if( itr.hasNext() ){
                    Row row = itr.next();
                    analyzerName = String.valueOf( row.get( "SHCNAME" ) );
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the last scheduler started time ", ex);
        }
        logger.log(Level.INFO, "Previous schedule analyzer name : {0} for ID : {1}", new Object[]{analyzerName, shcID});
        return analyzerName;
    }

    /**
     * Fetches the SHCDetails row for one ID, or every row newest first when the ID is -1; returns
     * null if the query fails, which callers turn into a caught exception.
     */
    private DataObject getSchedulerDOvsID( long shcID ){

        DataObject dObj = null;

        try{

            SelectQueryImpl  sq = new SelectQueryImpl( new Table( "SHCDetails" ) );
            sq.addSelectColumn( new Column( "SHCDetails", "*" ) );

            if( shcID != -1 ){
                Criteria criteria = new Criteria( new Column( "SHCDetails","SHCID" ), shcID, QueryConstants.EQUAL );
                sq.setCriteria( criteria );
            }
            else{
                sq.addSortColumn( new SortColumn( new Column("SHCDetails", "SHCID"), false ) ); // Sorting in descending order
            }
            dObj = DataAccess.get( sq );
        }
        catch( Exception ex ){
            logger.log(Level.SEVERE, "Exception while fetching the DO for shcID ", ex);
        }

        return dObj;
    }

    /**
     * Collects TABLENAME from every DBATableDetails row of one run, in the order the rows are
     * returned; a failed query gives an empty list.
     */
    private List<String> getTablesListForSHCID( long shcID ){

        List<String> tableList = new ArrayList<>();

        try{

            SelectQueryImpl selectQuery = new SelectQueryImpl( new Table( "DBATableDetails" ) );
            selectQuery.addSelectColumn( new Column( "DBATableDetails", "*" ) );

            Criteria criteria = new Criteria( new Column("DBATableDetails", "SHCID"), shcID, QueryConstants.EQUAL );
            selectQuery.setCriteria( criteria );
            DataObject dataObject = DataAccess.get( selectQuery );
            Iterator<Row> iterator = dataObject.getRows("DBATableDetails");

            while( iterator.hasNext() ){
                Row row = iterator.next();
                tableList.add( String.valueOf(row.get("TABLENAME")) );
            }
        }
        catch( Exception e ){
            logger.log(Level.SEVERE, "Exception while retrieving the table list for supplied shcID", e);
        }

        return tableList;
    }

    /**
     * Writes a header of run details and the pending batch to a new text file instead of database
     * rows; errors are logged, and the batch is not cleared here.
     */
    private void writeAuditDataIntoFile(){
        logger.log(Level.INFO, "Going to write DBA audit data into file");
        Map<String, String> healthCheckDetails = new HashMap<>();
        try{

            healthCheckDetails.put( "SHCNAME", dbaParams.analyzerName );
            healthCheckDetails.put("BUILDNUMBER", String.valueOf( dbaParams.baseBuildNumber ));
            healthCheckDetails.put("PPMBUILDNUMBER", String.valueOf( dbaParams.ppmBuildNumber ));
            // DBTYPE is 0 for PgSQL and 1 otherwise; STATUS is 1 when any table had action
            // failures.
            healthCheckDetails.put("DBTYPE", String.valueOf(dbaParams.isPgSQLDB ? 0 : 1));
            healthCheckDetails.put("ORIGIN", String.valueOf(dbaParams.analyzerConfig.getDBAType().getDBATypeID()));
            healthCheckDetails.put("STARTTIME", String.valueOf( dbaParams.dbaStartTime));
            healthCheckDetails.put( "ISSERVERRUNNING", String.valueOf( dbaParams.isServerRunning) );
            healthCheckDetails.put( "ENDTIME", String.valueOf(new Timestamp( System.currentTimeMillis())) );
            healthCheckDetails.put( "STATUS", String.valueOf( ( isDBAActionFailed ? 1 : 0 ) ) );

            // SERVER_HOME is joined with no separator added. The name carries month, day and time
            // to the second, so two writes in the same second share one file and the later one
            // overwrites it.
            String auditFilePath = DBAConstants.SERVER_HOME+"Patch"+File.separator+"DBAnalyzer"+File.separator+"DBAnalyzer_AuditData"+File.separator+"DBAAuditData_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + ".txt";
            File auditFile = new File(auditFilePath);
            // Missing directories are created so the FileWriter below can open the file.
            if (!auditFile.getParentFile().exists()) {
                auditFile.getParentFile().mkdirs();
            }
            try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(auditFile.getAbsolutePath())))) {
                writer.println(healthCheckDetails.toString());
                writer.println("\n****************************\n");
                writer.println(auditDataMap.toString());
            }
            logger.log(Level.INFO, "The DBA audit data has been successfully written into file");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while writing the DBA audit data into file ", e);
        }
    }


    /**
     * Prunes SHCDETAILS, and on a central server SHCREGIONALSTATUS, taking a table backup before
     * the first delete on each table; any failure is logged and stops the remaining steps.
     */
    private void cleanupOldSHCEntries(){

        logger.log(Level.INFO, "Going to check and clean up old server health check entries");

        boolean isBackupTaken = false;

        try {
            // Entries with ORIGIN 1 or 3 that ended more than 365 days ago are removed, compared
            // against the threshold's date text.
            long thresholdMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365);
            java.sql.Date thresholdDate = new java.sql.Date(thresholdMillis);

            String countQuery = "SELECT COUNT(*) FROM SHCDETAILS WHERE ORIGIN IN (1, 3) AND ENDTIME < '" + thresholdDate + "';";

            // A count of 0, which executeQuery also returns on error, skips both the backup and
            // the delete.
            if( executeQuery( countQuery ) != 0 ) {
                takeTableBackup("SHCDETAILS");
                isBackupTaken = true;

                String deleteQuery = "DELETE FROM SHCDETAILS WHERE ORIGIN IN (1, 3) AND ENDTIME < '" + thresholdDate + "';";
                executeQuery( deleteQuery );
            }

            countQuery = "SELECT COUNT(*) FROM SHCDETAILS;";

            // Above 500000 rows in total, the 10 lowest ORIGIN 1 or 3 IDs are deleted; for
            // example, 600000 rows lose 10 entries on this run, not enough to get under the limit.
            if ( executeQuery( countQuery) > 500000 ) {

                // The flag keeps a second backup from being taken when the age-based delete
                // already backed the table up.
                if( !isBackupTaken ) {
                    takeTableBackup("SHCDETAILS");
                }

                String deleteQuery = "DELETE FROM SHCDETAILS WHERE SHCID IN (SELECT SHCID FROM SHCDETAILS WHERE ORIGIN IN (1, 3) ORDER BY SHCID OFFSET 0 ROWS FETCH FIRST 10 ROWS ONLY);";
                executeQuery(deleteQuery);
            }

            // Regional status rows are pruned only when the server role equals this exact class
            // name, using the same 500000-row threshold and 10-row delete.
            if ( "com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(upgradeSHCCommonUtil.getServerRole())) {

                logger.log(Level.INFO, "Going to cleanup SHCREGIONALSTATUS since the current server role is [{0}]", upgradeSHCCommonUtil.getServerRole());

                countQuery = "SELECT COUNT(*) FROM SHCREGIONALSTATUS;";

                if (executeQuery( countQuery) > 500000) {
                    takeTableBackup("SHCREGIONALSTATUS");
                    String deleteQuery = "DELETE FROM SHCREGIONALSTATUS WHERE AUDITID IN (SELECT AUDITID FROM SHCREGIONALSTATUS ORDER BY AUDITID OFFSET 0 ROWS FETCH FIRST 10 ROWS ONLY);";
                    executeQuery(deleteQuery);
                }
            }
        }
        catch( Exception e ){
            logger.log(Level.SEVERE, "Exception occurred while cleaning the old SHC entries ", e);
        }
    }

    /**
     * Runs a count or a delete. Returns the first column of the last result row; it returns 0 for a
     * statement with no result, when there are no rows or on any error, so a failed count skips the
     * cleanup that depends on it.
     */
    private long executeQuery( String query ) {

        // Stays 0 for a delete, since execute returns false when there is no result set.
        long tableRowCount = 0;

        logger.log(Level.INFO, "Going to execute the query :: {0} ", query);

        try(PreparedStatement statement = dbaParams.connection.prepareStatement(query)) {

            if (statement.execute()) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    // Each row overwrites the value, so the last row's first column is returned; a
                    // count query gives one row.
                    while (resultSet.next()) {
                        tableRowCount = resultSet.getLong(1);
                    }
                }
            }
        }
        catch( Exception e ){
            logger.log(Level.SEVERE, "Exception occurred while executing the query ", e);
        }

        logger.log(Level.INFO, "tableRowCount :: {0} ", tableRowCount);
        return tableRowCount;

    }

    /**
     * Backs up one table through the action helper, reusing the run's params.
     */
    private void takeTableBackup( String tableName ){
        DBAActionUtil dbaActionUtil = new DBAActionUtil(dbaParams);
        List<String> backupTableList = new ArrayList<>();
        backupTableList.add( tableName );
        dbaActionUtil.takeBackup( backupTableList );
    }

    /**
     * Builds one scan entry per diff entry of the table, with the subtask ID as the type and the
     * value's text as the remark; the table must be present in tableDiffMap.
     */
    private List<DBAScanFailureAudit> getScanReportForTable( String tableName ){

        List<DBAScanFailureAudit> dbaScanFailureAuditList = new ArrayList<>();

        for (Map.Entry<DBASubTask.SubTaskType, Object> diffEntry : dbaParams.tableDiffMap.get( tableName ).entrySet()) {
            DBAScanFailureAudit dbaScanFailureAudit = new DBAScanFailureAudit( diffEntry.getKey().getSubTaskTypeID(), diffEntry.getValue().toString() );
            dbaScanFailureAuditList.add(dbaScanFailureAudit);
        }
        return dbaScanFailureAuditList;
    }

    /**
     * Loads failures with status 2 from the newest run in DBATableDetails and registers each one
     * for a restart in the restart maps and in tableDiffMap; errors are logged and leave whatever
     * was loaded so far.
     */
    protected void fetchRestartAction() {
        // The newest run is chosen by the highest SHCID in DBATableDetails, whatever its origin.
        String query = "select DBAActionFailureAudit.auditid, DBATableDetails.TABLEID, " +
                "DBAActionFailureAudit.ANALYSISTYPE, DBAActionFailureAudit.ERRORMESSAGE " +
                "from DBATableDetails left join DBAActionFailureAudit on DBATableDetails.tableid = DBAActionFailureAudit.tableid " +
                "where DBATableDetails.shcid =(select max(SHCID) from DBATableDetails) and DBAActionFailureAudit.STATUS = 2;";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = dbaParams.connection.prepareStatement(query);
            rs = stmt.executeQuery();

            while (rs.next()) {
                long auditID = rs.getLong(1);
                Long tableID = rs.getLong(2);
                int analysisType = rs.getInt(3);
                String errorMessage = rs.getString(4);
                // Each row adds to a per-table map keyed by audit ID, so several failures of the
                // same table are kept side by side, each with its own subtask and message.
                Map<Long, Map<DBASubTask.SubTaskType, Object>> tableRestartMap = dbaParams.tableRestartActionMap.getOrDefault(tableID, new HashMap<>());
                Map<DBASubTask.SubTaskType, Object> tableSubTaskMap = new HashMap<>();
                tableSubTaskMap.put(DBASubTask.SubTaskType.getSubTaskType(analysisType), errorMessage);
                tableRestartMap.put(auditID, tableSubTaskMap);
                dbaParams.tableRestartActionMap.put(tableID, tableRestartMap);
                // The table name is fetched with one query per row, and the name-to-ID map lets
                // updateRestartDBAActionFailureAudit find the ID again later.
                String tableName = getTableNamevsTableID(tableID);
                dbaParams.tableRestartActionNamevsIDMap.put(tableName, tableID);
                // The restart entry is also added to the table diff map
                Map<DBASubTask.SubTaskType, Object> tableDiffSubTaskMap = dbaParams.tableDiffMap.getOrDefault(tableName, new HashMap<>());
                tableDiffSubTaskMap.put(DBASubTask.SubTaskType.getSubTaskType(analysisType), errorMessage);
                dbaParams.tableDiffMap.put(tableName, tableDiffSubTaskMap);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching restartActionMap from database ", ex);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing ResultSet ", ex);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing PreparedStatement ", ex);
                }
            }
        }
    }

    /**
     * Resolves a restarted action: on success it deletes the failure rows for the table and
     * subtask, on failure it marks them status 1 with the current failure message. The table must
     * have been registered by fetchRestartAction; otherwise the lookup fails and the error is
     * logged.
     */
    protected void updateRestartDBAActionFailureAudit(boolean isActionSuccess, String tableName, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.INFO, "isActionSuccess :: {0} tableName :: {1} subTaskType :: {2}", new Object[]{isActionSuccess, tableName, subTaskType});
        try {
            long tableID = dbaParams.tableRestartActionNamevsIDMap.get(tableName);

            if (isActionSuccess) {
                logger.log(Level.INFO, "Going to delete previous restart entry as action is successful.");
                DeleteQuery delQuery = new DeleteQueryImpl( new Table("DBAActionFailureAudit"));
                Criteria tableCriteria   = new Criteria( new Column("DBAActionFailureAudit", "TABLEID"), tableID, QueryConstants.EQUAL );
                Criteria subTaskCriteria = new Criteria( new Column("DBAActionFailureAudit", "ANALYSISTYPE"), subTaskType.getSubTaskTypeID(), QueryConstants.EQUAL );
                delQuery.setCriteria(tableCriteria.and(subTaskCriteria));
                logger.log(Level.INFO, "delQuery to be executed to remove restart entry :: {0}", delQuery);
                DataAccess.delete(delQuery);
                logger.log(Level.INFO, "Restart entry in DBAActionFailureAudit deleted successfully.");
            }
            else {
                logger.log(Level.INFO, "Going to update previous restart entry to failure as action is UNSUCCESSFUL.");
                UpdateQuery updQuery = new UpdateQueryImpl("DBAActionFailureAudit");
                Criteria tableCriteria   = new Criteria( new Column("DBAActionFailureAudit", "TABLEID"), tableID, QueryConstants.EQUAL );
                Criteria subTaskCriteria = new Criteria( new Column("DBAActionFailureAudit", "ANALYSISTYPE"), subTaskType.getSubTaskTypeID(), QueryConstants.EQUAL );
                updQuery.setCriteria(tableCriteria.and(subTaskCriteria));
                updQuery.setUpdateColumn("STATUS", 1);
                // The message is read from the static buffer and not reset here, so this must run
                // before the buffer is cleared for the next failure.
                updQuery.setUpdateColumn("ERRORMESSAGE", DBAParams.actionFailureMessage.toString());
                logger.log(Level.INFO, "updQuery to be executed to update restart entry for failure :: {0}", updQuery);
                DataAccess.update(updQuery);
                logger.log(Level.INFO, "Restart entry updated to failure entry in DBAActionFailureAudit successfully.");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to update restart action status in DBAActionFailureAudit ", ex);
        }
    }

    /**
     * Returns the TABLENAME of the row with that ID, or an empty string when there is no row or
     * the query fails.
     */
    protected String getTableNamevsTableID(long tableID) {
        logger.log(Level.INFO, "Going to fetch table name for id :: {0}", tableID);
        String tableName = "";
        try {
            SelectQueryImpl sq = new SelectQueryImpl( new Table( "DBATableDetails" ));
            sq.addSelectColumn( new Column( "DBATableDetails", "*" ));
            Criteria criteria = new Criteria( new Column( "DBATableDetails", "TABLEID" ), tableID, QueryConstants.EQUAL );
            sq.setCriteria( criteria );
            DataObject dObj = DataAccess.get( sq );
            logger.log(Level.INFO, "dObj :: {0}", dObj);
            // Only the first matching row is read.
            if( dObj != null && !dObj.isEmpty() ) {
                Row row = dObj.getRow("DBATableDetails");
                tableName = (String) row.get("TABLENAME");
            }
            else{
                logger.log(Level.INFO, "Returned DataObject is null or empty.");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the table name for table ID ", ex);
        }

        return tableName;
    }

    /**
     * Restart-required is checked first, so it returns 4 even when actions failed; otherwise 1 for
     * any action failure, else 0.
     */
    private int getDBAEndStatus() {
        if (dbaParams.isRestartRequired) {
            return 4;
        }
        if (isDBAActionFailed) {
            return 1;
        }
        return 0;
    }

    /**
     * Per-table audit entry. Action status 2 entries hold null lists, status 0 entries hold only a
     * scan list, and status 1 entries hold both; its text form is what appears in the logs and the
     * audit file.
     */
    private static class DBATableDetails{

        private int scanStatus;
        private int actionStatus;
        private List<DBAActionFailureAudit> dbaActionFailureAudit;
        private List<DBAScanFailureAudit> dbaScanFailureAudit;

        public DBATableDetails(int scanStatus, int actionStatus, List<DBAActionFailureAudit> dbaActionFailureAudit, List<DBAScanFailureAudit> dbaScanFailureAudit ) {
            this.scanStatus = scanStatus;
            this.actionStatus = actionStatus;
            this.dbaActionFailureAudit = dbaActionFailureAudit;
            this.dbaScanFailureAudit = dbaScanFailureAudit;
        }

        public int getScanStatus() {
            return scanStatus;
        }

        public void setScanStatus(int scanStatus) {
            this.scanStatus = scanStatus;
        }

        public int getActionStatus() {
            return actionStatus;
        }

        public void setActionStatus(int actionStatus) {
            this.actionStatus = actionStatus;
        }

        public List<DBAActionFailureAudit> getDBAActionFailureAudit() {
            return dbaActionFailureAudit;
        }

        public void setDBAActionFailureAudit(List<DBAActionFailureAudit> dbaActionFailureAudit) {
            this.dbaActionFailureAudit = dbaActionFailureAudit;
        }

        public List<DBAScanFailureAudit> getDBAScanFailureAudit() {
            return dbaScanFailureAudit;
        }

        public void setDBAScanFailureAudit(List<DBAScanFailureAudit> dbaScanFailureAudit) {
            this.dbaScanFailureAudit = dbaScanFailureAudit;
        }

        @Override
        public String toString() {
            return "DBATableDetails {" +
                    scanStatus + " :: " +
                    actionStatus + " :: " +
                    dbaScanFailureAudit + " :: " +
                    dbaActionFailureAudit +
                    '}';
        }
    }

    /**
     * One scan finding for a table, keyed by subtask ID, with the diff value's text as its remark.
     */
    private static class DBAScanFailureAudit {

        private int analysisType = -1;
        private String remarks = "";

        public DBAScanFailureAudit(int analysisType, String remarks) {
            this.analysisType = analysisType;
            this.remarks = remarks;
        }

        public int getAnalysisType() {
            return analysisType;
        }

        public void setAnalysisType(int analysisType) {
            this.analysisType = analysisType;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        /**
         * Empty only when the type is still -1 and there is no remark; such entries are skipped
         * when writing rows.
         */
        public boolean isEmpty() {
            return analysisType == -1 && (remarks == null || remarks.isEmpty());
        }

        @Override
        public String toString() {
            return "DBAScanFailureAudit {" + analysisType + " :: " + remarks + '}';
        }
    }

    /**
     * One recorded action failure. The status can be changed in place after recording, which
     * updateGranularBlockedTables relies on.
     */
    private static class DBAActionFailureAudit{
        private int analysisType = -1;
        private String errorMessage = "";
        private int status = -1;
        private int isGranularBlocked;

        public DBAActionFailureAudit(int analysisType, String errorMessage, int status) {
            this.analysisType = analysisType;
            this.errorMessage = errorMessage;
            this.status = status;
        }

        public int getAnalysisType() {
            return analysisType;
        }

        public void setAnalysisType(int analysisType) {
            this.analysisType = analysisType;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getIsGranularBlocked() {
            return this.isGranularBlocked;
        }

        public void setIsGranularBlocked(int status) {
            this.isGranularBlocked = status;
        }

        /**
         * Empty only when all three fields still hold their defaults; empty entries are neither
         * kept in the failure map nor written as rows.
         */
        public boolean isEmpty(){
            return analysisType == -1 && (errorMessage == null || errorMessage.isEmpty()) && status == -1;
        }

        @Override
        public String toString() {
            return "DBAActionFailureAudit {" + analysisType + " :: " + errorMessage + " :: " + status + " :: " + this.isGranularBlocked + '}';
        }
    }

}
