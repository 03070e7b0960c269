package com.soltador.persistence.contract;

import android.provider.BaseColumns;

/**
 * Columns every table of the app starts with: the row id "_id" (from BaseColumns), followed in
 * each contract's ALL_COLUMNS by the "created_at", "updated_at" and "deleted_at" timestamps.
 */
public interface SkfBaseColumns extends BaseColumns {
}
