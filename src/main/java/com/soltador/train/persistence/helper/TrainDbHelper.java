/*
 * Manages the on-device SQLite schema for train data by building it up through numbered version
 * steps on top of the shared CommonDbHelper. onCreate and onUpgrade share one path: a fresh
 * database is built by replaying every upgrade step from version 1, so new and upgraded installs
 * run the same scripts. Each step gets its SQL from a contract object (table create or drop) or
 * from a migration object, and runs it through execSQL; most steps catch an SQLiteException and
 * move on. onDowngrade undoes only the version 16 additions.
 */
package com.soltador.train.persistence.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.soltador.persistence.contract.ReportPhotoContract;
import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.train.persistence.contract.MachineComponentContract;
import com.soltador.train.persistence.contract.MachineCouplingContract;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.contract.MachineTrainDetailsContract;
import com.soltador.train.persistence.contract.MachineTrainResultContract;
import com.soltador.train.persistence.contract.ReportComponentContract;
import com.soltador.train.persistence.contract.ReportCouplingContract;
import com.soltador.train.persistence.migrations.AddAsCorrectedResultImageToDetails;
import com.soltador.train.persistence.migrations.AddAsFoundResultImageToDetails;
import com.soltador.train.persistence.migrations.AddColumnAcceptableAngleToleranceToDetails;
import com.soltador.train.persistence.migrations.AddColumnAcceptableOffsetToleranceToDetails;
import com.soltador.train.persistence.migrations.AddColumnExcellentAngleToleranceToDetails;
import com.soltador.train.persistence.migrations.AddColumnExcellentOffsetToleranceToDetails;
import com.soltador.train.persistence.migrations.AddColumnLengthCToMToDetails;
import com.soltador.train.persistence.migrations.AddColumnLengthMToF1ToDetails;
import com.soltador.train.persistence.migrations.AddColumnLengthSToCToDetails;
import com.soltador.train.persistence.migrations.AddColumnResultAsCorrectedToDetails;
import com.soltador.train.persistence.migrations.AddColumnResultAsFoundToDetails;
import com.soltador.train.persistence.migrations.AddColumnToleranceRPMToDetails;
import com.soltador.train.persistence.migrations.AddCreatedAtToDetails;
import com.soltador.train.persistence.migrations.AddCreatedAtToResults;
import com.soltador.train.persistence.migrations.AddDeMHighTempToMachineLib;
import com.soltador.train.persistence.migrations.AddDeMLowTempToMachineLib;
import com.soltador.train.persistence.migrations.AddDeSHighTempToMachineLib;
import com.soltador.train.persistence.migrations.AddDeSLowTempToMachineLib;
import com.soltador.train.persistence.migrations.AddDeletedAtToDetails;
import com.soltador.train.persistence.migrations.AddDeletedAtToResults;
import com.soltador.train.persistence.migrations.AddLengthStoMToMachineLib;
import com.soltador.train.persistence.migrations.AddMachineUuidToDetails;
import com.soltador.train.persistence.migrations.AddNdeMHighTempToMachineLib;
import com.soltador.train.persistence.migrations.AddNdeMLowTempToMachineLib;
import com.soltador.train.persistence.migrations.AddNdeSHighTempToMachineLib;
import com.soltador.train.persistence.migrations.AddNdeSLowTempToMachineLib;
import com.soltador.train.persistence.migrations.AddUpdatedAtToDetails;
import com.soltador.train.persistence.migrations.AddUpdatedAtToResults;
import com.soltador.train.persistence.migrations.MigrateOldReports;

/**
 * This is the database manager for the SQLite database used to persist data on users devices
 *
 */
public class TrainDbHelper extends CommonDbHelper {
    private static final String TAG = TrainDbHelper.class.getSimpleName();
    /**
     * Current schema version handed to the base helper; onUpgrade's switch only handles targets up
     * to 17, so raising this number needs a matching case before default, or any upgrade to it
     * falls into default and throws.
     */
    private static final int DATABASE_VERSION = 17;

    /**
     * Contract instances are created once per helper and are used here only to obtain the
     * SQL_CREATE or SQL_DELETE statement for their table.
     */
    private MachineTrainResultContract machineTrainResultContract = new MachineTrainResultContract();
    /**
     * Still used despite the deprecation: the version 7 step creates the details table from this
     * contract, and onCreate replays that step on every fresh install.
     */
    @Deprecated
    private MachineTrainDetailsContract trainDetailsContract = new MachineTrainDetailsContract();
    private MachineCouplingContract machineCouplingContract = new MachineCouplingContract();
    private MachineComponentContract machineComponentContract = new MachineComponentContract();
    private MachineLibraryContract machineLibraryContract = new MachineLibraryContract();
    /**
     * The report photo table comes from the shared persistence package rather than the train
     * contracts, and is created in the version 13 step.
     */
    private ReportPhotoContract reportPhotoContract = new ReportPhotoContract();
    private ReportCouplingContract reportCouplingContract = new ReportCouplingContract();
    private ReportComponentContract reportComponentContract = new ReportComponentContract();

    /**
     * Every instance reports the same fixed DATABASE_VERSION, so callers cannot choose the schema
     * level.
     */
    public TrainDbHelper(Context context) {
        super(context, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because onUpgrade starts with super.onUpgrade, the base helper also gets an upgrade call
        // from 1 to 17 right after its own onCreate. onUpgrade(db, 1, 17) then enters at case 1
        // and falls through every case. It runs steps 2 to 17, since oldVersion 1 is below each of
        // them, and stops at the break in case 17.
        super.onCreate(db);
        // Create the Schema at the most recent version
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    /**
     * The base downgrade runs first. The cases then fall through from oldVersion downward, each
     * undoing its version's additions only when newVersion is below it, and breaking once
     * newVersion equals the case. Only 16 and 17 have cases, so any other oldVersion goes straight
     * to default and changes nothing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
        Log.d(TAG, "onDowngrade(db, " + oldVersion + ", " + newVersion + ")");
        switch (oldVersion) {
            // Nothing is removed for version 17; this case only logs, and for a target below 17 it
            // falls into case 16.
            case 17: {
                if (newVersion < 17) {
                    Log.d(TAG, "Uninstalling version 17");
                }
                if (newVersion == 17) {
                    break;
                }
            }
            // Example: 17 to 15 logs in case 17 and falls through. This case then drops the
            // version 16 tables and columns, and since 15 is not 16, it falls into default, which
            // does nothing.
            case 16: {
                if (newVersion < 16) {
                    Log.d(TAG, "Uninstalling version 16");
                    // The drops run in the reverse of the order version 16 creates them. Each is
                    // in its own try, so one failing statement does not stop the rest.
                    try {
                        db.execSQL(reportComponentContract.SQL_DELETE());
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(reportCouplingContract.SQL_DELETE());
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        // The migration object returns the SQL that reverses its column addition,
                        // which execSQL then runs; the versions are passed in (newVersion,
                        // oldVersion) order, as in the upgrade calls.
                        db.execSQL(new AddAsCorrectedResultImageToDetails().downgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddAsFoundResultImageToDetails().downgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                }
                if (newVersion == 16) {
                    break;
                }
            }
            // Reached for an oldVersion other than 16 or 17, or after case 16 when the target is
            // below 16; nothing further is undone.
            default:
                // Do nothing
        }
    }

    /**
     * Fall-through ladder: the switch enters at the case for oldVersion and drops through every
     * later case. Each case runs its scripts only when the database was below that version and the
     * target is at least that version, and it breaks once newVersion equals the case number.
     * Example: 12 to 14 enters case 12 and skips its scripts, since 12 is not below 12. It then
     * runs 13 and 14 and breaks.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base helper's upgrade runs before any train step, so whatever it changes is already
        // in place when the train scripts execute.
        super.onUpgrade(db, oldVersion, newVersion);
        Log.d(TAG, "onUpgrade(db, " + oldVersion + ", " + newVersion + ")");
        // An oldVersion outside 1 to 17 matches no case and throws at default. So does a
        // newVersion above 17 or below oldVersion, because no case then reaches its break and
        // control falls past case 17 into default.
        switch (oldVersion) {
            case 1: {
                // Case 1 checks only the target, since it is entered only when oldVersion is 1;
                // version 1 itself has no train scripts.
                if (newVersion >= 1) {
                    Log.d(TAG, "running version 1 scripts");
                    // Do nothing
                }
                if (newVersion == 1) {
                    break;
                }
            }
            // Versions 2 to 6 only log and carry no train schema change. Their cases keep the
            // fall-through chain intact, so upgrades starting at these versions still reach the
            // later steps.
            case 2: {
                if (oldVersion < 2 && newVersion >= 2) {
                    Log.d(TAG, "running version 2 scripts");
                    // Do nothing
                }
                if (newVersion == 2) {
                    break;
                }
            }
            case 3: {
                if (oldVersion < 3 && newVersion >= 3) {
                    Log.d(TAG, "running version 3 scripts");
                    // Do nothing
                }
                if (newVersion == 3) {
                    break;
                }
            }
            case 4: {
                if (oldVersion < 4 && newVersion >= 4) {
                    Log.d(TAG, "running version 4 scripts");
                    // Do nothing
                }
                if (newVersion == 4) {
                    break;
                }
            }
            case 5: {
                if (oldVersion < 5 && newVersion >= 5) {
                    Log.d(TAG, "running version 5 scripts");
                    // Do nothing
                }
                if (newVersion == 5) {
                    break;
                }
            }
            case 6: {
                if (oldVersion < 6 && newVersion >= 6) {
                    Log.d(TAG, "running version 6 scripts");
                }
                if (newVersion == 6) {
                    break;
                }
            }
            case 7: {
                if (oldVersion < 7 && newVersion >= 7) {
                    Log.d(TAG, "running version 7 scripts");
                    // Version 7 creates the result and details tables with plain execSQL outside
                    // any try, so a failure here propagates out of onUpgrade.
                    db.execSQL(machineTrainResultContract.SQL_CREATE());
                    db.execSQL(trainDetailsContract.SQL_CREATE());
                }
                if (newVersion == 7) {
                    break;
                }
            }
            // Versions 8 to 11 only log, as links in the fall-through chain.
            case 8: {
                if (oldVersion < 8 && newVersion >= 8) {
                    Log.d(TAG, "running version 8 scripts");
                }
                if (newVersion == 8) {
                    break;
                }
            }
            case 9: {
                if (oldVersion < 9 && newVersion >= 9) {
                    Log.d(TAG, "running version 9 scripts");
                }
                if (newVersion == 9) {
                    break;
                }
            }
            case 10: {
                if (oldVersion < 10 && newVersion >= 10) {
                    Log.d(TAG, "running version 10 scripts");
                    // Do nothing
                }
                if (newVersion == 10) {
                    break;
                }
            }
            case 11: {
                if (oldVersion < 11 && newVersion >= 11) {
                    Log.d(TAG, "running version 11 scripts");
                    // Do nothing
                }
                if (newVersion == 11) {
                    break;
                }
            }
            case 12: {
                if (oldVersion < 12 && newVersion >= 12) {
                    Log.d(TAG, "running version 12 scripts");
                    // Version 12 first creates the coupling, component and library tables without
                    // a guard, then adds the details columns one migration at a time.
                    db.execSQL(machineCouplingContract.SQL_CREATE());
                    db.execSQL(machineComponentContract.SQL_CREATE());
                    db.execSQL(machineLibraryContract.SQL_CREATE());
                    try {
                        // Each migration object builds the statement for one details column from
                        // db and the two versions. Its SQLiteException is swallowed, so the
                        // remaining columns are still attempted.
                        db.execSQL(new AddMachineUuidToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnAcceptableAngleToleranceToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnAcceptableOffsetToleranceToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnExcellentAngleToleranceToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnExcellentOffsetToleranceToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnLengthCToMToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnLengthMToF1ToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnLengthSToCToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnResultAsCorrectedToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnResultAsFoundToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddColumnToleranceRPMToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                }
                if (newVersion == 12) {
                    break;
                }
            }
            case 13: {
                if (oldVersion < 13 && newVersion >= 13) {
                    com.soltador.utilities.Log.d(TAG, "running version 13 scripts");

                    // The photo table create is unguarded. The timestamp columns that follow are
                    // each attempted independently, results first and details after.
                    db.execSQL(reportPhotoContract.SQL_CREATE());
                    try {
                        db.execSQL(new AddCreatedAtToResults().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddUpdatedAtToResults().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddDeletedAtToResults().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddCreatedAtToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddUpdatedAtToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddDeletedAtToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                }
                if (newVersion == 13) {
                    break;
                }
            }
            case 14: {
                if (oldVersion < 14 && newVersion >= 14) {
                    Log.d(TAG, "running version 14 scripts");
                    // Version 14 adds eight high and low temperature columns to the machine
                    // library, highs first. Each is guarded, so one failure leaves the others to
                    // run.
                    try {
                        db.execSQL(new AddNdeSHighTempToMachineLib().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddDeSHighTempToMachineLib().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddDeMHighTempToMachineLib().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddNdeMHighTempToMachineLib().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddNdeSLowTempToMachineLib().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddDeSLowTempToMachineLib().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddDeMLowTempToMachineLib().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(new AddNdeMLowTempToMachineLib().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                }
                if (newVersion == 14) {
                    break;
                }
            }
            case 15: {
                if (oldVersion < 15 && newVersion >= 15) {
                    Log.d(TAG, "running version 15 scripts");
                    try {
                        // Version 15 has a single guarded migration on the machine library.
                        db.execSQL(new AddLengthStoMToMachineLib().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                }
                if (newVersion == 15) {
                    break;
                }
            }
            case 16: {
                if (oldVersion < 16 && newVersion >= 16) {
                    Log.d(TAG, "running version 16 scripts");
                    try {
                        // Version 16 creates the report coupling and component tables, each
                        // guarded; onDowngrade drops these same two tables when going below 16.
                        db.execSQL(reportCouplingContract.SQL_CREATE());
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        db.execSQL(reportComponentContract.SQL_CREATE());
                    } catch (SQLiteException caught) {
                        // Do Nothing
                    }
                    try {
                        // Unlike the earlier steps, failures of the two result image column
                        // migrations are logged as errors rather than silently dropped, but the
                        // upgrade still continues.
                        db.execSQL(new AddAsCorrectedResultImageToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException e) {
                        Log.e(TAG, "Failed to upgrade", e);
                    }
                    try {
                        db.execSQL(new AddAsFoundResultImageToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException e) {
                        Log.e(TAG, "Failed to upgrade", e);
                    }
                }
                if (newVersion == 16) {
                    break;
                }
            }
            case 17: {
                if (oldVersion < 17 && newVersion >= 17) {
                    Log.d(TAG, "running version 17 scripts");
                    // Version 17 runs a data migration rather than a single statement:
                    // MigrateOldReports gets the database directly. Any exception it throws is not
                    // caught here, so it propagates out of onUpgrade.
                    new MigrateOldReports().migrateData(db);
                }
                // With newVersion 17 this break is the normal exit; a larger target continues into
                // default.
                if (newVersion == 17) {
                    break;
                }
            }
            // Reached directly for an unknown oldVersion, or by fall-through when newVersion has
            // no case. In the second path the earlier cases have already run their scripts before
            // this exception ends the upgrade.
            default:
                throw new IllegalStateException("Unknown old version database");
        }
    }

}
