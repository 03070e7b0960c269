/*
 * Stores a train report and its child rows (couplings, components and extra photos) through the
 * reports content provider, and reads reports back as cursors. Each write builds one list of
 * ContentProviderOperations: the report operation first, then one per coupling, per component and
 * per photo. It hands the list to performOperations from the base class. The provider returns
 * results in operation order, so insert and update find each child's result by counting past the
 * report and the earlier groups, and the loops that build and read must walk items in the same
 * order. Insert and update also change the passed report in place.
 */
package com.soltador.train.persistence.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.soltador.objects.ReportPicture;
import com.soltador.persistence.dao.AbstractDetailsDAO;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.ReportComponent;
import com.soltador.train.objects.ReportCoupling;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.Log;

import java.util.ArrayList;

/**
 * Responsible for managing all train measurements and data of a report
 * */
@SuppressWarnings({"JavaDoc", "unused"})
public class MachineTrainDetailsDAO extends AbstractDetailsDAO<TrainReport>
{
    private static final String TAG = "MachineTrainDetailsDAO";

    public MachineTrainDetailsDAO(Context context)
    {
        super(context, "com.soltador.train.persistence.providers.reports");
    }

    /** @see AbstractDetailsDAO#one(String[], long) */
    @Override
    public Cursor one(String[] projection, long id)
    {
        // Appending the id to the reports URI limits the query to that report's row; a null
        // projection asks the provider for all columns.
        ContentResolver resolver = getResolver();
        return resolver.query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), projection, null, null, null);
    }

    /** @see com.soltador.persistence.dao.AbstractDetailsDAO#some(String[], String, String[]) */
    @Override
    public Cursor some(String[] projection, String selection, String[] selectionArgs)
    {
        ContentResolver resolver = getResolver();
        // Rows come back oldest first by created_at; selection and selectionArgs pass through
        // unchanged, each ? in selection bound to the next argument.
        return resolver.query(ReportsProvider.REPORTS_URI, projection, selection, selectionArgs, "created_at ASC");
    }

    /** @see AbstractDetailsDAO#all(String[]) */
    @Override
    public Cursor all(String[] projection)
    {
        ContentResolver resolver = getResolver();
        // Same ordering as some but with no filter, so every report row is returned.
        return resolver.query(ReportsProvider.REPORTS_URI, projection, null, null, "created_at ASC");
    }

    /**
     * Inserts a new report into the system
     * @param r					The report to be save
     * @return					The ID of the saved report
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public long insert(TrainReport r)
    {
        // Builds the whole report as one batch: the report insert first, then couplings,
        // components and non-null photos, each child taking the report's new id by back reference.
        // New row ids are written back onto the report's children, and the report's own new id is
        // returned, or -1 when the batch throws or a result index runs past the array.
        Log.d(TAG, "Insert report couplingss " + r.getResultAsCorrected() + "Report name " + r.getName());

        int i;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentProviderResult[] results;
        ContentProviderOperation.Builder builder;

        builder = ContentProviderOperation.newInsert(ReportsProvider.REPORTS_URI)
                .withValues(r.getValues());
        operations.add(builder.build());
        // Index of the report insert within the batch; back references use it to copy the id the
        // provider assigns to the report into each child's foreign-key column.
        int reportInsertIdx = operations.size() - 1;

        // Couplings
        for(i = 0; i < r.getMachine().getCouplings().size();i++)
        {
            MachineCoupling c = r.getMachine().getCouplings().get(i);
            Log.d(TAG, "Adding insert operation for coupling " + i  + " "+r.getMachine().getCouplings().get(i).getId());

            if (c instanceof ReportCoupling == false)
            {
                Log.d(TAG, "c instance type not reportcoupling "+c);
                // A plain coupling is replaced in the machine's own list by a report coupling
                // labelled from its position: 0x41 is 'A', so index 0 gets "A", index 1 "B", index
                // 2 "C". Because the list itself changes, the cast below and the caller both see
                // the converted object.
                ReportCoupling reportCoupling = ReportCoupling.fromMachineCoupling(c, Character.toString((char) (i + 0x41)));
                r.getMachine().getCouplings().set(i, reportCoupling);
            }else
            {
                Log.d(TAG, "c instance type  reportcoupling " + c);
            }

            try
            {
                Log.d(TAG, "reportcoupling instance");
                // report_id is filled from the report insert result, so the coupling row points at
                // the report created in this same batch.
                builder = ContentProviderOperation.newInsert(ReportsProvider.COUPLINGS_URI)
                        .withValues(((ReportCoupling) (r.getMachine().getCouplings().get(i))).getValues())
                        .withValueBackReference("report_id", reportInsertIdx);
                operations.add(builder.build());
            } catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }

        // Components
        for(i = 0; i < r.getMachine().getComponents().size();i++)
        {
            MachineComponent c = r.getMachine().getComponents().get(i);
            if(c instanceof ReportComponent == false)
            {
                // Components are converted with their list index, where couplings get a letter.
                ReportComponent reportComponent = ReportComponent.fromMachineComponent(c,i);
                r.getMachine().getComponents().set(i,reportComponent);
            }

            try
            {
                // Components and photos use the column name reportId, unlike report_id for
                // couplings; delete(long) selects on these same names.
                builder = ContentProviderOperation.newInsert(ReportsProvider.COMPONENTS_URI)
                        .withValues(((ReportComponent) (r.getMachine().getComponents().get(i))).getValues())
                        .withValueBackReference("reportId", reportInsertIdx);
                operations.add(builder.build());
            } catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }

        // Photos
        for(i = 0;i < r.getExtraPhotos().size();i++)
        {
            // Null slots add no operation, so the batch holds fewer photo results than
            // getExtraPhotos().size() whenever the list contains nulls.
            if(r.getExtraPhotos().get(i) != null)
            {
                ReportPicture p = r.getExtraPhotos().get(i);
                builder = ContentProviderOperation.newInsert(ReportsProvider.PHOTOS_URI)
                        .withValues(p.getValues())
                        .withValueBackReference("reportId", reportInsertIdx);
                operations.add(builder.build());
            }
        }

        // Stays -1 unless the whole batch runs and the report result is read.
        long ret = -1;

        try
        {
            results = performOperations(operations);
            int j = 0;
            i = 0;
            // Coupling results start at index 1, right after the report. Example: with 2 couplings
            // and 3 components, couplings read results 1 and 2, components 3 to 5, and the first
            // non-null photo reads result 6.
            for(j = 1;j < r.getMachine().getCouplings().size() + 1;j++)
            {
                long newId = ContentUris.parseId(results[j].uri);
                r.getMachine().getCouplings().get(i).setId(newId);
                i++;
            }

            i = 0;

            // The bounds assume each coupling added exactly one operation, so component results
            // follow directly.
            for(j = r.getMachine().getCouplings().size() + 1;j < r.getMachine().getCouplings().size() + 1 + r.getMachine().getComponents().size();j++)
            {
                long newId = ContentUris.parseId(results[j].uri);
                r.getMachine().getComponents().get(i).setId(newId);
                i++;
            }

            i = 0;
            // Photo results start after the report, couplings and components; j advances only for
            // non-null photos, in step with the operations added above.
            j = (r.getMachine().getCouplings().size() + 1 + r.getMachine().getComponents().size());
            for(i = 0;i < r.getExtraPhotos().size();i++)
            {
                // Null photo entries have no result in the batch.
                if(r.getExtraPhotos().get(i) == null)
                {
                    continue;
                }
                try
                {
                    long newId = ContentUris.parseId(results[j].uri);
                    r.getExtraPhotos().get(i).setId(newId);
                } catch(Exception e)
                {
                    Log.e(TAG,"Photo was null, no insert made (Don't worry, this is alright)",e);
                }
                j++;
            }
            // results[0] is the report insert; parseId takes the trailing id from the URI it
            // returned.
            ret = ContentUris.parseId(results[reportInsertIdx].uri);
        } catch (RemoteException e)
        {
            Log.e(TAG, "Failed to insert new report (1)", e);
        } catch (OperationApplicationException e)
        {
            Log.e(TAG, "Failed to insert new report (2)", e);
        } catch(ArrayIndexOutOfBoundsException e)
        {
            Log.e(TAG, "Failed to insert new report (2)", e);
        }
        return ret;
    }

    /**
     * Updates a report in the system
     * @param r				The report to update
     * @return	the number of updated report rows
     */
    @Override
    public int update(TrainReport r)
    {
        // Rewrites the report row and every coupling and component row by its own id, and inserts
        // only photos whose id is still null; saved photos get no operation. Returns the count
        // from the report update result, or 0 when the batch throws.
        int i;
        int rtrn = 0;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentProviderResult[] results;
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, r.getId()))
                .withValues(r.getValues());
        operations.add(builder.build());
        int reportInsertIdx = operations.size() - 1;

        for(i = 0; i < r.getMachine().getCouplings().size();i++)
        {
            MachineCoupling c = r.getMachine().getCouplings().get(i);
            if(c instanceof ReportCoupling == false)
            {
                Log.d(TAG, "c instance type not reportcoupling "+c);
                ReportCoupling reportCoupling = ReportCoupling.fromMachineCoupling(c, Character.toString((char) (i + 0x41)));
                r.getMachine().getCouplings().set(i, reportCoupling);
            }else
            {
                Log.d(TAG, "c instance type  reportcoupling "+c);
            }

            try
            {
                ((ReportCoupling) (r.getMachine().getCouplings().get(i))).setReportId(r.getId());
                // The update targets the coupling's own row id, so couplings must already have
                // been saved, for example by insert; the report id is stored on the object just
                // before its values are read.
                builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ReportsProvider.COUPLINGS_URI, r.getMachine().getCouplings().get(i).getId()))
                        .withValues(((ReportCoupling) (r.getMachine().getCouplings().get(i))).getValues());
                operations.add(builder.build());
            } catch(ClassCastException e)
            {
                e.printStackTrace();
            }
        }

        for(i = 0; i < r.getMachine().getComponents().size();i++)
        {
            MachineComponent c = r.getMachine().getComponents().get(i);
            if(c instanceof ReportComponent == false)
            {
                ReportComponent reportComponent = ReportComponent.fromMachineComponent(c,i);
                r.getMachine().getComponents().set(i,reportComponent);
            }
            try
            {
                ((ReportComponent) (r.getMachine().getComponents().get(i))).setReportId(r.getId());
                builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ReportsProvider.COMPONENTS_URI, r.getMachine().getComponents().get(i).getId()))
                        .withValues(((ReportComponent) (r.getMachine().getComponents().get(i))).getValues());
                operations.add(builder.build());
            } catch(ClassCastException e)
            {
                e.printStackTrace();
            }
        }

        for(i = 0;i < r.getExtraPhotos().size();i++)
        {
            ReportPicture p = r.getExtraPhotos().get(i);
            if(p != null)
            {
                // A null id marks a photo never saved. It is inserted with reportId as a plain
                // value, since the report row already exists and no back reference is needed.
                if(p.getId() == null) // new
                {
                    builder = ContentProviderOperation.newInsert(ReportsProvider.PHOTOS_URI)
                            .withValues(p.getValues())
                            .withValue("reportId", Long.valueOf(r.getId()));
                    operations.add(builder.build());
                }
            }
        }

        try
        {
            results = performOperations(operations);

            long newId;

            int j = 0;
            i = 0;

            // The batch holds one operation for the report and one per coupling and component, so
            // inserted photo results start at that count. Example: 1 coupling and 2 components put
            // the first new photo at results[4].
            j = r.getMachine().getCouplings().size() + 1 + r.getMachine().getComponents().size();
            for(i = 0;i < r.getExtraPhotos().size();i++)
            {
                // Only photos inserted above have a result in the batch.
                if(r.getExtraPhotos().get(i) == null || r.getExtraPhotos().get(i).getId() != null)
                {
                    continue;
                }
                try
                {
                    newId = ContentUris.parseId(results[j].uri);
                    r.getExtraPhotos().get(i).setId(newId);
                } catch(Exception e)
                {
                    Log.e(TAG, "Photo was null, no insert made (Don't worry, this is alright)", e);
                }
                j++;
            }

            // Assume 1 updated row
            rtrn = results[reportInsertIdx].count;

        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (OperationApplicationException e)
        {
            e.printStackTrace();
        }

        return rtrn;
    }

    /**
     * Deletes a report from the system
     * @param l					The report ID to delete
     * @return	true if ok
     */
    @Override
    public boolean delete(long l)
    {
        // Deletes the report by id and its children by matching their foreign-key columns, so
        // children go even when no report object is loaded. The names report_id for couplings and
        // reportId for components and photos are the ones insert fills. Returns true only when the
        // report delete reports at least one row; a thrown batch gives false.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentProviderResult[] results;
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, l));
        operations.add(builder.build());

        int reportDeleteIdx = operations.size() - 1; // index of the report delete result

        builder = ContentProviderOperation.newDelete(ReportsProvider.COUPLINGS_URI)
                .withSelection("report_id = ?", new String[]{Long.toString(l)});
        operations.add(builder.build());

        builder = ContentProviderOperation.newDelete(ReportsProvider.COMPONENTS_URI)
                .withSelection("reportId = ?",new String[]{Long.toString(l)});
        operations.add(builder.build());

        builder = ContentProviderOperation.newDelete(ReportsProvider.PHOTOS_URI)
                .withSelection("reportId = ?",new String[]{Long.toString(l)});
        operations.add(builder.build());

        try
        {
            results = performOperations(operations);

            // Assume 1 deleted row
            return results[reportDeleteIdx].count > 0;
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (OperationApplicationException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /** @see AbstractDetailsDAO#delete(TrainReport) */
    @Override
    public boolean delete(TrainReport r)
    {
        // Deletes children by their own row ids taken from the report object, so only children the
        // object holds are removed and each coupling and component must carry a saved id, whereas
        // delete(long) selects them by report id.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderResult[] results;
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, r.getId()));
        operations.add(builder.build());
        int reportDeleteIdx = operations.size() - 1; // index of the report delete result


        // Delete all couplings, components and photos of the report

        for(int i = 0;i < r.getMachine().getCouplings().size();i++)
        {
            long couplingId = r.getMachine().getCouplings().get(i).getId();
            builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.COUPLINGS_URI, couplingId));
            operations.add(builder.build());
        }

        for(int i = 0;i < r.getMachine().getComponents().size(); i++)
        {
            long componentId = r.getMachine().getComponents().get(i).getId();
            builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.COMPONENTS_URI, componentId));
            operations.add(builder.build());
        }

        for(int i = 0;i < r.getExtraPhotos().size(); i++)
        {
            // Null entries and photos not saved yet have no row to delete.
            if(r.getExtraPhotos().get(i) != null && r.getExtraPhotos().get(i).getId() != null)
            {
                long photoId = r.getExtraPhotos().get(i).getId();
                builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.PHOTOS_URI, photoId));
                operations.add(builder.build());
            }
        }

        try
        {
            results = performOperations(operations);
            // Assume 1 deleted row
            return results[reportDeleteIdx].count > 0;
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (OperationApplicationException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Marks the report as read by the user
     * @param reportId		The ID of the report that was read
     */
    @Override
    public void markReportRead(long reportId)
    {
        // Sets only the unread column to 0 on that report row, directly through the resolver
        // rather than in a batch.
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        getResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId), values, null, null);
    }

    @Override
    public void updateThumbnail(TrainReport r)
    {
        ContentValues cv = new ContentValues();
        getResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, r.getId()), cv, null, null);
    }
}
